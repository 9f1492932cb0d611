/*
 * Lets callers in one class loader use a ProxyConnectionSearchServiceInterface implementation
 * loaded by another class loader. A dynamic proxy sends each call to invoke. invoke accepts only
 * getProxyAsPOJO returning ProxyConnectionFields, reruns it on the wrapped implementation and
 * converts the result to the caller's ProxyConnectionFields class. A result that already fits is
 * cast; otherwise its fields are copied by name into a new instance of the expected class.
 */
package eu.obsavo.connections.proxy;

import eu.obsavo.proxy.ProxyConnectionFields;
import eu.obsavo.proxy.ProxyConnectionSearchServiceInterface;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * This handler makes possible to reuse another classloader's {@link ProxyConnectionSearchServiceInterface} instance, as it
 * converts the returned {@link ProxyConnectionFields} instance type of one classloader to another.
 */
public class ObsavoProxySearchServiceInvocationHandler implements InvocationHandler {

    /**
     * Implementation from the foreign class loader; each call is rerun on it reflectively.
     */
    private final ProxyConnectionSearchServiceInterface proxySearcherImpl;
    /**
     * ProxyConnectionFields as loaded by the caller's class loader; every result is cast or copied
     * into it.
     */
    private final Class expectedPOJOClazz;

    ObsavoProxySearchServiceInvocationHandler(ProxyConnectionSearchServiceInterface proxySearcherImpl, Class expectedPOJOClazz) {
        this.proxySearcherImpl = proxySearcherImpl;
        this.expectedPOJOClazz = expectedPOJOClazz;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Compared by name because the same class loaded by two loaders is two distinct Class
        // objects, so an identity check would never match across loaders.
        if (!(method.getReturnType().getName().equals(ProxyConnectionFields.class.getName()) && method.getName().equals("getProxyAsPOJO"))) {
            throw new IllegalStateException("Not yet implemented to translate different return type than ProxyConnectionFields. Received: " + method);
        }

        // unproxied invocation
        Method originalGetAsPOJOMethod = proxySearcherImpl.getClass().getMethod(method.getName(), method.getParameterTypes());
        Object returnedPOJO = originalGetAsPOJOMethod.invoke(proxySearcherImpl, args);
        //translate to the expected POJO class
        Class returnedPOJOClazz = returnedPOJO.getClass();
        if (expectedPOJOClazz.isAssignableFrom(returnedPOJOClazz)) {
            return expectedPOJOClazz.cast(returnedPOJO);
        }

        // wrapping to adequate POJO format
        Field[] declaredFieldsOrdered = Arrays.stream(expectedPOJOClazz.getDeclaredFields()).sequential().filter(field -> !Modifier.isStatic(field.getModifiers())).toArray(Field[]::new);
        // The expected class needs a constructor taking exactly these field types in this order,
        // or getDeclaredConstructor throws.
        Class<?>[] constructorTypesOrdered = Arrays.stream(declaredFieldsOrdered).sequential().map(Field::getType).toArray(Class[]::new);
        Object[] fieldValuesFromComputedObjectOrdered = Arrays.stream(declaredFieldsOrdered).sequential().map(field -> {
            try {
                Field returnedPOJOField = returnedPOJOClazz.getDeclaredField(field.getName());
                returnedPOJOField.setAccessible(true);
                return returnedPOJOField.get(returnedPOJO);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                throw new IllegalStateException("Unexpected problem with translating: " + field, e);
            }
        }).toArray();

        return expectedPOJOClazz.getDeclaredConstructor(constructorTypesOrdered).newInstance(fieldValuesFromComputedObjectOrdered);
    }
}
