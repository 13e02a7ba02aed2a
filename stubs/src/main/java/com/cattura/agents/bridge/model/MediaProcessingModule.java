// Stand-in for the capture agent's media processing module: the plug-ins it has found.
package com.cattura.agents.bridge.model;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Set;

import lombok.Getter;

public class MediaProcessingModule {
    private final Plugin[] _plugins;

    public MediaProcessingModule(Plugin... plugins) {
        _plugins = plugins;
    }

    public boolean hasFoundPlugins() {
        return _plugins.length > 0;
    }

    /**
     * The plug-in with this id or alias, or null.
     */
    public Plugin getPlugin(String id) {
        return Arrays.stream(_plugins).filter(plugin -> plugin.getNames().contains(id)).findFirst().orElse(null);
    }

    @Getter
    public static class Plugin {
        private final String _ID;
        /**
         * Its id and its aliases.
         */
        private final Set<String> _names;
        private final Processor.TYPE _type;
        private final Set<Element.TYPE> _outputs;

        public Plugin(String id, Processor.TYPE type, Set<Element.TYPE> outputs, String... aliases) {
            _ID = id;
            _names = ImmutableSet.<String>builder().add(id).add(aliases).build();
            _type = type;
            _outputs = outputs;
        }
    }
}
