package com.jalradex.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple class to keep track of various singleton objects.
 */
public final class InstanceManager
{
	public static InstanceManager getInstance()
	{
		synchronized (LOCK)
		{
			if (s_instance == null)
			{
				s_instance = new InstanceManager();
			}

			return s_instance;
		}
	}

	/**
	 * Class keys are stored by getName() and enum keys by name(), so a string key equal to either
	 * refers to the same entry.
	 */
	public <T> void register(String key, T instance)
	{
		synchronized (LOCK)
		{
			_instanceMap.put(key, instance);
		}
	}
	
	public <T> void register(Class<?> key, T instance)
	{
		synchronized (LOCK)
		{
			_instanceMap.put(key.getName(), instance);
		}
	}

	public <T> void register(Enum<?> key, T instance)
	{
		synchronized (LOCK)
		{
			_instanceMap.put(key.name(), instance);
		}
	}

	/**
	 * Reads the map under LOCK. The unchecked cast means a wrong type fails only where
	 * the caller uses the value.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key)
	{
		synchronized (LOCK)
		{
			return (T) _instanceMap.get(key);
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(Class<?> key)
	{
		return get(key.getName());
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Enum<?> key)
	{
		return get(key.name());
	}

	private static final Object LOCK = new Object();
	private static InstanceManager s_instance;

	private final Map<String, Object> _instanceMap = new HashMap<String, Object>();

	private InstanceManager()
	{
	}
}
