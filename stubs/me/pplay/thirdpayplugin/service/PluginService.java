/*
 * Stand-in for the host SDK's interface: the service a pay plug-in registers, which the host
 * calls with a code.
 */
package me.pplay.thirdpayplugin.service;

import android.content.Context;

import org.osgi.framework.Bundle;

public interface PluginService {
	Object platEx(Bundle bundle, int code, Context context, Object obj, PluginCallBack callback);
}
