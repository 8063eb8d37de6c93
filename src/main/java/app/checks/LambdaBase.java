/*
 * Abstract serializable base whose toString names the concrete class's first directly implemented
 * interface.
 */
package app.checks;

import java.io.Serializable;

public abstract class LambdaBase<R> implements Serializable {
    @Override
    public final String toString() {
        Reflection.factory.getClass();
        String genericSuperclass = getClass().getGenericInterfaces()[0].toString();
        // The 21 characters removed are exactly "kotlin.jvm.functions.", so
        // "kotlin.jvm.functions.Function1<A, B>" renders as "Function1<A, B>".
        String rendered = genericSuperclass.startsWith("kotlin.jvm.functions.") ? genericSuperclass.substring(21) : genericSuperclass;
        Checks.checkNotNullWithMessage(rendered, "renderLambdaToString(this)");
        return rendered;
    }
}
