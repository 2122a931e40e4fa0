/*
 * Changes Robolectric's runner in two ways. The sandbox's class loader leaves org.apache.http
 * alone, so all of the client's classes come from a single place. Before each test, the static
 * "instance" field of MsgDbHelper is set to null. The field is reached by reflection on the class
 * as bootstrapped in the sandbox, because that copy is the one the test code uses, not the
 * runner's own.
 */
package com.evsavel.guides;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import unnamed.MsgDbHelper;

/**
 * Robolectric, with each test a new app process: no database helper of an earlier test (the
 * singleton outlives a test). And with Apache's HTTP client whole: android-all holds a few of its
 * classes (the platform's legacy copy), and mixed with the client's own they break https.
 */
public class DeviceRunner extends RobolectricTestRunner {
	public DeviceRunner(Class<?> test) throws InitializationError {
		super(test);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Classes in a package that is not acquired are neither loaded nor instrumented by the
		// sandbox; they come from the runner's class loader.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		super.beforeTest(sandbox, method, bootstrappedMethod);
		// Looked up by name, so renaming the field makes every test fail at startup with
		// NoSuchFieldException.
		Field instance = sandbox.bootstrappedClass(MsgDbHelper.class).getDeclaredField("instance");
		instance.setAccessible(true);
		// The receiver is null because the field is static.
		instance.set(null, null);
	}
}
