package com.quaredor.orbital.util;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls a public method by name through reflection, choosing the overload from the runtime classes
 * of the arguments.
 */
public class Selector
{
	private static String TAG = "TTR";
	
	/**
	 * There is one worker thread, so background invocations run one at a time in submission order.
	 */
	private static ExecutorService backgroundService = Executors.newFixedThreadPool(1);

	private final String name;

	public Selector(String name)
	{
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}

	/**
	 * Returns at once. Any failure, a missing method included, is logged and then kills the
	 * process.
	 */
	public void invokeInBackground(final Object target, final Object... parameters)
	{
		backgroundService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					invoke(target, parameters);
				}
				catch (Throwable t)
				{
					Log.e(TAG, "Selector.invokeInBackground caught an exception.", t);

					// Kill the whole app on failure.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});
	}
	
	/**
	 * Invokes the method referred to by this selector on the given object in a background thread
	 * if the object responds to the selector.
	 * 
	 * @param target The target to invoke on.
	 * @param parameters The parameters to pass.
	 */
	public void invokeInBackgroundIfRespondsToSelector(final Object target, final Object... parameters)
	{
		// Unlike invokeInBackground, a missing method is skipped silently. Only a failure inside
		// the call kills the process.
		backgroundService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					invokeIfRespondsToSelector(target, parameters);
				}
				catch (Throwable t)
				{
					Log.e(TAG, "Selector.invokeInBackgroundIfRespondsToSelector caught an exception.", t);

					// Kill the whole app on failure.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});
	}
	
	/**
	 * Invokes the method referred to by this selector on the given object.  It is an exception
	 * if <tt>target</tt> does not respond to the selector.  See also
	 * {@link Selector#invokeIfRespondsToSelector(Object, Object...)} and
	 * {@link Selector#invokeWithOptionalParameters(Object, Object...)}.
	 * 
	 * @param target The target to invoke on.
	 * @param parameters The parameters to pass.
	 * @return The result of calling the method.
	 */
	public Object invoke(Object target, Object... parameters) {
		return this.tryInvoke(true, target, parameters);
	}

	/**
	 * Invokes the method referred to by this selector on the given object if
	 * the object responds to the selector; otherwise returns null.
	 * @param target The target to invoke on.
	 * @param parameters The parameters to pass.
	 * @return The result of calling the method.  For primitive types (such as ints),
	 * this object will be boxed and returned (hence returning an Integer for the
	 * int primitive type).  If the selector is void, null will be returned.
	 */
	public Object invokeIfRespondsToSelector(Object target, Object... parameters) {
		return this.tryInvoke(false, target, parameters);
	}

	/**
	 * Invokes the method referred to by this selector on the given object.
	 * It will first try to map all the parameters to the types required by the
	 * selector.  If this fails, it will try to call the selector using no
	 * parameters.  Requiring one or the other sort of parameter list is
	 * THE preferred way of doing this, however if one wants to have the best
	 * of both worlds (which should naturally be done VERY sparingly), then
	 * they can use this method.
	 * 
	 * @param target The target to invoke on.
	 * @param parameters The parameters to pass, if the selector accepts them.
	 * @return The result of calling the method.
	 */
	public Object invokeWithOptionalParameters(Object target, Object... parameters) {
		// Resolution runs twice when the parameters match. If they do not, a zero-argument method
		// is required, or this throws IllegalStateException.
		Method m = this.tryResolveSelectorByValues(target, parameters);
		if (m != null) {
			return this.tryInvoke(true, target, parameters);
		}
		else {
			return this.tryInvoke(true, target);
		}
	}
	
	/**
	 * target must be non-null, since resolution calls getClass on it. When failing is off, null
	 * means either no matching method or a method that returned null or void.
	 */
	private Object tryInvoke(boolean failIfNotRespondsToSelector, Object target, Object... parameters) {
		Method method = this.tryResolveSelectorByValues(target, parameters);
		if (method == null) {
			if (failIfNotRespondsToSelector) {
				throw new IllegalStateException(target.getClass().toString() + " does not respond to selector " + this.name + ": " + parameters);
			}
			return null;
		}
		else {
			return this.invoke(target, method, parameters);
		}
	}
	
	/**
	 * Every reflection failure becomes IllegalStateException. For InvocationTargetException, the
	 * method's own exception is the cause of the cause.
	 */
	private Object invoke(Object target, Method method, Object... parameters) {
		try
		{
			// Public methods of anonymous and nested delegate classes are reached too.
			method.setAccessible(true);
			return method.invoke(target, parameters);
		}
		catch (IllegalArgumentException e)
		{
			throw new IllegalStateException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		catch (InvocationTargetException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	private Method tryResolveSelectorByValues(Object target, Object... parameters) {
		ArrayList<Class<?>> types = new ArrayList<Class<?>>(parameters.length);
		for (int i = 0; i < parameters.length; i++) {
			// Matching uses each argument's runtime class, not a declared type.
			types.add(parameters[i] == null ? null : parameters[i].getClass());
		}
		return this.tryResolveSelectorByTypes(target, types.toArray(new Class[0]));
	}
	
	private Method tryResolveSelectorByTypes(Object target, Class<?> ... parameterTypes) {
		// getMethods lists only public methods, inherited ones included, in no set order. The
		// first match on name, arity and types wins, so with overloads and null arguments the
		// choice is arbitrary.
		Method[] methods = target.getClass().getMethods();
		for (Method method : methods)
		{
			if (!method.getName().equals(name)) {
				continue;
			}
			Class<?>[] methodParameterTypes = method.getParameterTypes();
			if (methodParameterTypes.length != parameterTypes.length) {
				continue;
			}
			boolean parametersTypesMatch = true;
	        for(int i = 0; i < methodParameterTypes.length; i++) {
	        	
	        	// If the input is null then we can assume that it's forced and let it go for now.
	        	// A primitive parameter takes its boxed argument: an element read from a one-element
	        	// array of that type is boxed, so its class is the wrapper.
	        	Class<?> methodParameterType = methodParameterTypes[i];
	        	if (methodParameterType.isPrimitive())
	        		methodParameterType = Array.get(Array.newInstance(methodParameterType, 1), 0).getClass();
	        	if(parameterTypes[i] != null && !(methodParameterType.isAssignableFrom(parameterTypes[i]))) {
	        		parametersTypesMatch = false;
	        		break;
	        	}
	        }
			if (methodParameterTypes.length != parameterTypes.length || !parametersTypesMatch) {
				continue;
			}
			
			return method;
		}
		
		return null;
	}
}
