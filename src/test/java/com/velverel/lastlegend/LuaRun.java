package com.velverel.lastlegend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.BillingStore;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AppActivity under Robolectric with the billing stand-in as the device's store and with
 * Play services and a Google account on the device, then performs each line of the file named by -Dlua as
 * the engine's Lua bridge would: a static call, class in slash form, method, then its arguments,
 * tab-separated. $STORE_KEY in a line stands for the store's key.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaRun {
	@Test
	public void run() throws Exception {
		BillingStore store = Host.installStore();
		Host.installPlayServices();
		Host.start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("lua", "stubs/lua-calls.txt")))) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] call = line.replace("$STORE_KEY", store.getPublicKey()).split("\t");
			System.out.println("> " + String.join(" ", call));
			Class<?> target = Class.forName(call[0].replace('/', '.'));
			for (Method method : target.getMethods()) {
				if (method.getName().equals(call[1]) && method.getParameterCount() == call.length - 2) {
					Class<?>[] types = method.getParameterTypes();
					Object[] args = new Object[types.length];
					for (int i = 0; i < args.length; i++) {
						String arg = call[i + 2];
						args[i] = types[i] == int.class ? Integer.valueOf(arg)
								: types[i] == boolean.class ? Boolean.valueOf(arg) : arg;
					}
					System.out.println("= " + method.invoke(null, args));
					break;
				}
			}
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		}
	}
}
