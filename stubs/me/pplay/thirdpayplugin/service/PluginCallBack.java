/*
 * Stand-in for the host SDK's interface: the callback the host hands in with each call.
 */
package me.pplay.thirdpayplugin.service;

public interface PluginCallBack {
	void result(int code, int result);
}
