/*
 * Keeps a per-thread stack of TypeContext objects: setContext pushes a context or, given null,
 * pops one, and getContext returns the top.
 */
package com.drabenix.xml.types;

import com.drabenix.util.Stack;

public final class Context
{
	/**
	 * Child threads receive the parent's Stack object itself.
	 */
	private static ThreadLocal THREAD_LOCAL =
		new InheritableThreadLocal()
		{
			protected synchronized Object initialValue()
			{
				return new Stack();
			}
		};	
	
	public static final synchronized TypeContext getContext()
	{
		return (TypeContext)((Stack)THREAD_LOCAL.get()).peek();
	}

	public static final synchronized void setContext(TypeContext context)
	{
		if (context == null)
		{
			Stack stack = (Stack)THREAD_LOCAL.get();
			if (!stack.isEmpty())
				stack.pop();
		}
		else
			((Stack)THREAD_LOCAL.get()).push(context);
	}
}
