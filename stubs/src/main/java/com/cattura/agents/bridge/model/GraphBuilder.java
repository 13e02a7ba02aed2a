// Stand-in for the capture agent's graph builder: a capture session's graph of plug-in nodes.
package com.cattura.agents.bridge.model;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class GraphBuilder {
    /**
     * A graph whose nodes take their type and outputs from the modules' plug-ins.
     */
    public static final class Graph {
        private final List<MediaProcessingModule> _modules;
        private final List<Node> _nodes = new CopyOnWriteArrayList<>();

        public Graph(MediaProcessingModule... modules) {
            _modules = ImmutableList.copyOf(modules);
        }

        public List<Node> nodes() {
            return ImmutableList.copyOf(_nodes);
        }

        public Optional<Node> findNode(Predicate<Node> predicate) {
            return _nodes.stream().filter(predicate).findFirst();
        }

        public Collection<Node> selectNodesByType(Processor.TYPE type) {
            return _nodes.stream().filter(node -> node.type() == type).collect(Collectors.toList());
        }

        public Node add(String pluginID) {
            MediaProcessingModule.Plugin plugin = _modules.stream()
                    .map(module -> module.getPlugin(pluginID))
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No such plugin: " + pluginID));
            Node node = new Node(pluginID, plugin.getType(), plugin.getOutputs());
            _nodes.add(node);
            return node;
        }

        public final class Node {
            private final String _pluginID;
            private final Processor.TYPE _type;
            private final Set<Element.TYPE> _outputs;
            private final Map<String, Object> _config = Maps.newLinkedHashMap();
            private final Set<Node> _parents = Sets.newLinkedHashSet();

            private Node(String pluginID, Processor.TYPE type, Set<Element.TYPE> outputs) {
                _pluginID = pluginID;
                _type = type;
                _outputs = outputs;
            }

            public String pluginID() {
                return _pluginID;
            }

            public Map<String, Object> config() {
                return _config;
            }

            public Processor.TYPE type() {
                return _type;
            }

            public Set<Node> parents() {
                return ImmutableSet.copyOf(_parents);
            }

            public Optional<Element.TYPE> output(Element.TYPE type) {
                return _outputs.contains(type) ? Optional.of(type) : Optional.empty();
            }

            public Node linkParents(Node... parents) {
                return linkParents(Arrays.asList(parents));
            }

            public Node linkParents(Collection<Node> parents) {
                _parents.addAll(parents);
                return this;
            }

            public Node configure(Map<String, Object> config) {
                _config.putAll(config);
                return this;
            }

            /**
             * Takes the node out of the graph and unlinks it from its children.
             */
            public void remove() {
                _nodes.remove(this);
                _nodes.forEach(node -> node._parents.remove(this));
            }
        }
    }

    public static final class Predicates {
        public static Predicate<Graph.Node> filterByPluginID(String pluginID) {
            return node -> node.pluginID().equals(pluginID);
        }
    }
}
