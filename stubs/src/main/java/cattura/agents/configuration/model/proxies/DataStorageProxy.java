// Stand-in for the capture agent's data storage: a plug-in's key-value store.
package cattura.agents.configuration.model.proxies;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class DataStorageProxy {
    public interface Store {
        /**
         * The values whose keys match the pattern, where "*" stands for any text.
         */
        <T> List<T> select(String pattern, Class<T> type);

        void set(String key, Object value);

        void remove(String key);

        /**
         * A store held in memory, starting from a copy of the given map.
         */
        final class WithMap implements Store {
            private final Map<String, Object> _values;

            public WithMap(Map<String, Object> values) {
                _values = Maps.newConcurrentMap();
                _values.putAll(values);
            }

            @Override
            public <T> List<T> select(String pattern, Class<T> type) {
                Pattern keys = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
                return _values.entrySet().stream()
                        .filter(entry -> keys.matcher(entry.getKey()).matches())
                        .map(entry -> type.cast(entry.getValue()))
                        .collect(Collectors.toList());
            }

            @Override
            public void set(String key, Object value) {
                _values.put(key, value);
            }

            @Override
            public void remove(String key) {
                _values.remove(key);
            }
        }
    }
}
