/*
 * Builds the loader list in a fixed order, filters it by each loader's isSupported, and maps types
 * to new loader instances. Every call creates fresh loaders, so a loaded key store lives only in
 * the instance that loaded it. Providers registered during detection, however, are global to the
 * process.
 */
package com.rennetix.common2.security.keystore;

import java.util.ArrayList;
import java.util.List;

public final class KeyStoreManager {

	private KeyStoreManager() {
	}

	/**
	 * List all Supported KeyStoreTypes
	 */
	public static List<KeyStoreType> getSupportedKeyStoreTypes() {
		List<KeyStoreType> supportTypes = new ArrayList<KeyStoreType>();

		List<KeyStoreLoader> loaders = getSupportedKeyStoreLoaders();
		for (KeyStoreLoader p : loaders) {
			supportTypes.add(p.getType());
		}

		return supportTypes;
	}

	/**
	 * List all Supported KeyStore Loaders
	 */
	public static List<KeyStoreLoader> getSupportedKeyStoreLoaders() {
		List<KeyStoreLoader> supportLoaders = new ArrayList<KeyStoreLoader>();

		List<KeyStoreLoader> loaders = getAllKeyStoreLoaders();
		for (KeyStoreLoader p : loaders) {
			// isSupported may register security providers as a side effect, so listing supported
			// loaders changes global provider state.
			if (p.isSupported())
				supportLoaders.add(p);
		}

		return supportLoaders;
	}

	/**
	 * Get the keystore loader with keystore type.
	 * @param type support KeyStore type 
	 */
	public static KeyStoreLoader getKeyStoreLoader(KeyStoreType type) {
		// A null type throws NullPointerException from the enum switch before any case is checked.
		switch (type) {
		case EKey:
			return new EKeyKeyStoreLoader();
		case EToken:
			return new ETokenKeyStoreLoader();
		case IBusDouble:
			return new IBusDoubleKeyStoreLoader();
		case IE:
			return new IEKeyStoreLoader();
		case IKey:
			return new IKeyKeyStoreLoader();
		case P12:
			return new P12KeyStoreLoader();
		case SmartCard:
			return new SmartCardKeyStoreLoader();
		default:
			throw new IllegalArgumentException(
					"No such type keystore loader.");
		}
	}

	/**
	 * Get all KeyStore Loaders
	 */
	public static List<KeyStoreLoader> getAllKeyStoreLoaders() {

		List<KeyStoreLoader> loaders = new ArrayList<KeyStoreLoader>();

		// This order sets the order of the lists returned by the supported-loader and
		// supported-type methods.
		loaders.add(new P12KeyStoreLoader());
		loaders.add(new EKeyKeyStoreLoader());
		loaders.add(new SmartCardKeyStoreLoader());
		loaders.add(new IEKeyStoreLoader());
		loaders.add(new IBusDoubleKeyStoreLoader());
		loaders.add(new IKeyKeyStoreLoader());
		loaders.add(new ETokenKeyStoreLoader());

		return loaders;
	}

}
