/*
 * Looks up and calls methods by name through reflection. MethodBuilder collects a target, which is
 * an instance or a class given with setStatic, along with a method name and typed arguments.
 * execute then resolves the method with findMethod, which searches the target class and then each
 * superclass in turn, and invokes it.
 */
package com.ixvotix.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionHelper
{
    public static class MethodBuilder
    {
        public MethodBuilder(String methodName)
        {
            this(null, methodName);
        }

        public MethodBuilder(Object instance, String methodName)
        {
            m_instance = instance;
            m_methodName = methodName;
            m_parameterClasses = new ArrayList<>();
            m_parameters = new ArrayList<>();

            // With the name-only constructor the class stays null, so setStatic must be called
            // before execute, or the lookup throws NoSuchMethodException.
            m_class = instance != null ? instance.getClass() : null;
        }

        public MethodBuilder setStatic(Class<?> cls)
        {
            m_isStatic = true;
            m_class = cls;

            return this;
        }

        /**
         * The class given here is the declared parameter type used for lookup, not the argument's
         * runtime class. For example, addParameter(int.class, 5) matches a method taking int, and
         * the boxed Integer is unboxed on invoke.
         */
        public <T> MethodBuilder addParameter(Class<T> cls, T parameter)
        {
            m_parameterClasses.add(cls);
            m_parameters.add(parameter);

            return this;
        }

        public Object execute() throws Exception
        {
            Class[] parameterClasses = new Class[m_parameterClasses.size()];
            parameterClasses = m_parameterClasses.toArray(parameterClasses);

            // Parameter classes must match the declared types exactly and in the order they were
            // added.
            Method method = findMethod(m_class, m_methodName, parameterClasses);
            Object[] parameters = m_parameters.toArray();
            if (m_isStatic)
            {
                return method.invoke(null, parameters);
            }
            else
            {
                return method.invoke(m_instance, parameters);
            }
        }

        private final Object m_instance;
        private final String m_methodName;
        private List<Class<?>> m_parameterClasses;
        private List<Object> m_parameters;

        private boolean m_isStatic;
        private Class<?> m_class;
    }

    static Method findMethod(Class clazz, String methodName, Class[] parameterClasses) throws NoSuchMethodException
    {
        return getDeclaredMethodWithTraversal(clazz, methodName, parameterClasses);
    }

    private static boolean classExists(String className)
    {
        try
        {
            Class.forName(className);
        }
        catch (ClassNotFoundException ignore)
        {
            return false;
        }

        return true;
    }

    // Walks up the class hierarchy until the method is found
    private static Method getDeclaredMethodWithTraversal(Class<?> cls, String methodName, Class<?>... paramClasses) throws NoSuchMethodException
    {
        // getDeclaredMethod sees methods of any access level but only those declared on that
        // class, so an inherited method is found on the superclass that declares it. A null
        // starting class skips the loop and throws at once.
        while (cls != null)
        {
            try
            {
                return cls.getDeclaredMethod(methodName, paramClasses);
            }
            catch (NoSuchMethodException ignore)
            {
            }

            cls = cls.getSuperclass();
        }

        throw new NoSuchMethodException();
    }
}
