package ru.drarelor.merchant.providers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Column projection map for SQLiteQueryBuilder, mapping each column name to itself. Built from the
 * static String constants of a table's Columns class.
 */
public class ProjectionMap extends HashMap<String, String> {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ProjectionMap map = new ProjectionMap();

        /**
         * Takes the value of every static field; instance fields such as the this$0 of an inner
         * class are skipped.
         */
        public Builder addAll(Field[] fields) {
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) {
                    try {
                        // field.get(null) is valid only for static fields. A non-String static
                        // field is added as its String.valueOf text.
                        add(String.valueOf(field.get(null)));
                    } catch (IllegalAccessException e) {
                        // An inaccessible field, such as a private one, ends the build with an
                        // unchecked error instead of being skipped.
                        throw new IllegalStateException(e);
                    }
                }
            }
            return this;
        }

        public Builder add(String column) {
            // Key and value are the same, so the query builder passes each column through under
            // its own name.
            map.put(column, column);
            return this;
        }

        public ProjectionMap build() {
            return map;
        }
    }
}
