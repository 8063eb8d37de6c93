package app.checks;

/**
 * The reflection factory that LambdaBase.toString checks is present before it renders a lambda
 * itself.
 */
public final class Reflection {
    public static final Object factory = new Object();
}
