// Stand-in for Kotlin's class reference under a shrunk name that no release has (written in Java:
// Kotlin sources may not declare the kotlin package): the type that values are cast to.
package kotlin.jvm.internal;

public final class d_2 {
    private final Class<?> jClass;

    public d_2(Class<?> jClass) {
        this.jClass = jClass;
    }

    public Object cast(Object value) {
        return jClass.cast(value);
    }
}
