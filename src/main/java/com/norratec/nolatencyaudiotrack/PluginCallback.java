package com.norratec.nolatencyaudiotrack;

// called by the load tasks once the clip is loaded; Unity hands in its implementation
public interface PluginCallback
{
	public void onFinish(boolean success);
}
