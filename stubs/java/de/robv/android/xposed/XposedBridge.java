package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Xposed framework's bridge. hookMethod and log are what modules call. The
 * framework's own part, running hooks when the hooked method is called, is callHooked: the host
 * (here SystemUI's stand-in) calls a method through it.
 */
public final class XposedBridge {

    static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    /** Written to the log under the tag "Xposed", as the framework's log is. */
    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void log(Throwable t) {
        Log.e("Xposed", Log.getStackTraceString(t));
    }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, m -> new ArrayList<>()).add(callback);
    }

    /**
     * Calls method on thisObject as a hooked call: each hook's beforeHookedMethod runs, then the
     * original with the param's (possibly changed) args, unless a hook set a result.
     */
    public static Object callHooked(Method method, Object thisObject, Object... args) throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook hook : HOOKS.getOrDefault(method, List.of())) {
            hook.beforeHookedMethod(param);
        }
        if (param.returnEarly) return param.result;
        try {
            return method.invoke(thisObject, param.args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
