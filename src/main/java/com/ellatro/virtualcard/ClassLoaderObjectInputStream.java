/*
 * Deserializes objects from a stream, looking up each class name in the given class loader first
 * and falling back to ObjectInputStream's default lookup when that loader does not know the class.
 */
package com.ellatro.virtualcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads a saved agent instance, resolving its classes through the agent's class loader.
 */
final class ClassLoaderObjectInputStream extends ObjectInputStream {
	private final CardAgentConnector connector;
	private final ClassLoader loader;

	ClassLoaderObjectInputStream(CardAgentConnector connector, InputStream in, ClassLoader loader) throws IOException {
		super(in);
		this.connector = connector;
		this.loader = loader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		try {
			// Passing false for initialize means a class that is found is not initialized during
			// the lookup.
			return Class.forName(desc.getName(), false, loader);
		} catch (ClassNotFoundException e) {
			return super.resolveClass(desc);
		}
	}
}
