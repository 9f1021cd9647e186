package com.symevan;

/**
 * Makes a new empty instance of one type for the JSON mapping.
 */
interface ObjectFactory {
	Object create();
}
