/*
 * Pairs a field name with annotation instances keyed by their annotation type. Builder collects
 * annotations, and build copies them into an unmodifiable map, so descriptors stay fixed while the
 * builder keeps changing. Equality and hash cover the name and the whole map.
 */
package app.serial;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable representation of field descriptor.
 * 1. name
 * 2. annotations
 */
public final class FieldDescriptor {

    private final String name;
    /**
     * Key is each annotation's annotationType(), value is the annotation instance; the map is
     * empty when none were added.
     */
    private final Map<Class<?>, Object> properties;

    private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static FieldDescriptor create(String name) {
        return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
        // Returns null when no annotation of exactly this type was added; the unchecked cast holds
        // because Builder stores each annotation under its own type.
        return (T) properties.get(annotationType);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(!(obj instanceof FieldDescriptor)) {
            return false;
        }

        FieldDescriptor that = (FieldDescriptor) obj;

        // Annotation maps compare by value, so two descriptors built separately with equal
        // annotations are equal.
        return this.name.equals(that.name)
                && this.properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        // Computes 31 * name hash + map hash, matching the fields that equals compares.
        int hash = name.hashCode();
        hash *= 31;
        hash += properties.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Prints only the annotation instances, not their type keys.
        return "FieldDescriptor{name=" + name + ", properties=" + properties.values() + "}";
    }

    public static final class Builder {

        private final String name;
        /**
         * Stays null until the first addAnnotation, so a builder with no annotations builds with
         * the shared empty map.
         */
        private Map<Class<?>, Object> annotations = null;

        Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            // The copy keeps later addAnnotation calls on this builder from changing descriptors
            // already built.
            return new FieldDescriptor(name, annotations == null ? Collections.<Class<?>, Object>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<Class<?>, Object>(annotations)));
        }

        public <T extends Annotation> Builder addAnnotation(T annotation) {
            if(annotations == null) {
                annotations = new HashMap<Class<?>, Object>();
            }
            Class<? extends Annotation> annotationType = annotation.annotationType();
            // A second annotation of the same type replaces the first.
            annotations.put(annotationType, annotation);
            return this;
        }
    }
}
