package com.symevan;

import com.google.gson.JsonIOException;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumSet;

/**
 * Creates an empty EnumSet for a parameterized EnumSet type.
 */
final class EnumSetCreator implements ObjectConstructor{
	/**
	 * The provider is not used; only the declared EnumSet type is kept, and it is checked when
	 * construct() runs rather than here.
	 */
	EnumSetCreator(ConstructorConstructor provider,Type t){
		elementType = t;
	}
	private Type elementType;
	@Override
	public final Object construct() {		
		if(!(elementType instanceof ParameterizedType)) throw new JsonIOException("Invalid EnumSet type: " + elementType.toString());
		// Only a type argument that is a plain Class is accepted, because EnumSet.noneOf needs the
		// element Class.
		Type arg= ((ParameterizedType)elementType).getActualTypeArguments()[0];
		if(arg instanceof Class){
			return EnumSet.noneOf((Class)arg);
		}else{
			throw new JsonIOException("Invalid EnumSet type: " + elementType.toString()); 
		}
	}
}
