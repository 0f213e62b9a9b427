package com.belbelio.android.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers that return null instead of throwing.
 */
public class ReflectionUtils
{
	/*
	 * 
	 * This method will go to the super class of mClass, and find the method matching the method name passed as an argument
	 * @param mClass, the class whose superclasses are searched.
	 * @param methodName, the method which you want to get.
	 * @return the method with the name {@code methodName}, or null if none is found
	 */
	public static Method getMethod(Class<?> mClass, String methodName, Class<?>... parameterTypes)
	{
		Method method = null;
		// the initial class object should be the super class
		mClass = mClass.getSuperclass();
		// The search starts at the superclass and stops before Object, so methods declared on
		// mClass itself or on Object are never found.
		while (mClass != Object.class)
		{
			try
			{
				method = mClass.getDeclaredMethod(methodName, parameterTypes);
				break;
			}
			catch (NoSuchMethodException e)
			{
				// do nothing, just go up in the hierarchy
				mClass = mClass.getSuperclass();
			}
		}
		return method;
	}
	
	public static Object invokeMethod(Method method, Object receiver, Object... invokeParameters)
	{
		Object result = null;
		try
		{
			// Returns null both for a null or void result and for any failed call; the caller
			// cannot tell these apart.
			result = method.invoke(receiver, invokeParameters);
		}
		catch (IllegalArgumentException e)
		{
			
		}
		catch (IllegalAccessException e)
		{
			
		}
		catch (InvocationTargetException e)
		{
			
		}
		return result;
	}
}
