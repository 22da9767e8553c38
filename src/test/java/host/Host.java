/*
 * Prepares the Android host for tests. A single local server runs per process, and its base URL is
 * written into the system properties the app reads for its service addresses. The application
 * context is also patched so that LocalActivityManager can start pages inside tabs.
 * resetServerAndPrepare is the per-test entry point: it returns the server to its seed data and
 * then calls prepare.
 */
package host;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.IPackageManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import server.AppServer;

/**
 * 测试和启动共用的宿主准备：本机服务器替身，以及让 LocalActivityManager 能在页签里启动页面。
 */
public class Host {

	private static AppServer server;

	/**
	 * 启动服务器替身（每个进程一次，HttpUrl 的地址在类加载时就固定了），并把各地址指向它。
	 */
	public static AppServer server() {
		// Only the first call starts a server; later calls, including those from
		// resetServerAndPrepare, reuse it.
		if (server == null) {
			server = AppServer.start(0);
			String url = server.baseUrl();
			// All four address keys get the same base URL, so this one server answers every
			// outside service.
			for (String key : new String[] { "meishitai.url", "sina.api.url", "renren.url", "sina.map.url" }) {
				System.setProperty(key, url);
			}
		}
		return server;
	}

	/** 每个测试开始时：服务器回到种子状态，宿主准备好 */
	public static void resetServerAndPrepare() throws Exception {
		server().reset();
		prepare();
	}

	/**
	 * 在第一个 Activity 启动前调用：给 ActivityThread 补上 mSystemContext，
	 * 并让包管理器回答 getSdkSandboxPackageName。
	 */
	public static void prepare() throws Exception {
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		set(ActivityThread.class, ActivityThread.currentActivityThread(), "mSystemContext", base);
		final IPackageManager real = ActivityThread.getPackageManager();
		Object proxy = Proxy.newProxyInstance(IPackageManager.class.getClassLoader(), new Class<?>[] { IPackageManager.class },
				(p, method, args) -> {
					if ("getSdkSandboxPackageName".equals(method.getName())) {
						return "host.no.sandbox";
					}
					try {
						return method.invoke(real, args);
					} catch (InvocationTargetException e) {
						// Unwraps the reflection wrapper so that callers see the exception the
						// real manager threw.
						throw e.getCause();
					}
				});
		Class<?> contextImpl = Class.forName("android.app.ContextImpl");
		// ApplicationPackageManager is built around the proxy through its private constructor,
		// then set as the context's package manager.
		Constructor<?> c = Class.forName("android.app.ApplicationPackageManager").getDeclaredConstructor(contextImpl, IPackageManager.class);
		c.setAccessible(true);
		set(contextImpl, base, "mPackageManager", c.newInstance(base, proxy));
	}

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		// getDeclaredField searches only the given class, so type must be the class that declares
		// the field, such as ContextImpl for mPackageManager.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
