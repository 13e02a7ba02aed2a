// Stand-in for the maker's utility library: read-only settings over a map.
package cattura.utils.settings;

import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Ints;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface Settings {
    Settings EMPTY = new Default(ImmutableMap.of());

    Set<String> keys();

    /**
     * Empty when the key is absent or its value is not a String.
     */
    Optional<String> getString(String key);

    /**
     * A Number, or a String that parses as an int; empty otherwise.
     */
    Optional<Integer> getInteger(String key);

    final class Default implements Settings {
        private final Map<String, Object> _values;

        public Default(Map<String, Object> values) {
            _values = values;
        }

        @Override
        public Set<String> keys() {
            return _values.keySet();
        }

        @Override
        public Optional<String> getString(String key) {
            Object value = _values.get(key);
            return value instanceof String ? Optional.of((String) value) : Optional.empty();
        }

        @Override
        public Optional<Integer> getInteger(String key) {
            Object value = _values.get(key);
            if (value instanceof Number)
                return Optional.of(((Number) value).intValue());
            return getString(key).map(Ints::tryParse);
        }
    }
}
