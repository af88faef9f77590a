// Stand-in for the game server: the custom page a player has open, kept as the view tree its client
// would show. Documents are read from the class path under Common/UI/Custom/ (the asset packs).
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageManager {
    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|[{}:;]|[^\\s{}:;\"]+");
    private static final Pattern STEP = Pattern.compile("#(\\w+)(?:\\[(\\d+)])?");
    private final PlayerRef playerRef;
    private InteractiveCustomUIPage<?> page;
    private Element root;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;

    public PageManager(PlayerRef playerRef) { this.playerRef = playerRef; }

    /** Builds the page; a missing document or a selector no document declares throws and nothing opens. */
    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        if (this.page != null) dismiss();
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, cmd, events, store);
        Element view = new Element(null);
        List<String> lines = apply(view, cmd, events);
        this.page = page; this.root = view; this.ref = ref; this.store = store;
        page.manager = this;
        show(lines);
    }

    void update(InteractiveCustomUIPage<?> from, UICommandBuilder cmd, UIEventBuilder events, boolean clear) {
        if (from != page) throw new IllegalStateException("the page is not open");
        if (clear) root = new Element(null);
        show(apply(root, cmd, events));
    }

    /** Host side: activates that element (its Activating binding). */
    public void activate(String selector) { fire(find(view(), selector), CustomUIEventBindingType.Activating); }

    /** Host side: sets that element's value, then fires its ValueChanged binding. */
    public void setValue(String selector, String value) {
        Element e = find(view(), selector);
        e.props.put("Value", value);
        fire(e, CustomUIEventBindingType.ValueChanged);
    }

    /** Host side: the player closes the page. */
    public void dismiss() {
        InteractiveCustomUIPage<?> closing = page;
        view();
        page = null; root = null; closing.manager = null;
        playerRef.toClient("[" + playerRef.getUsername() + " ui] closed");
        closing.onDismiss(ref, store);
    }

    private Element view() {
        if (page == null) throw new IllegalStateException("no page is open");
        return root;
    }

    private void fire(Element e, CustomUIEventBindingType type) {
        EventData data = e.bindings.get(type);
        if (data == null) throw new IllegalArgumentException("nothing is bound to " + type + " there");
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> v : data.values().entrySet()) {
            if (!v.getKey().startsWith("@")) { values.put(v.getKey(), v.getValue()); continue; }
            int dot = v.getValue().lastIndexOf('.');
            String filled = find(root, v.getValue().substring(0, dot)).props.get(v.getValue().substring(dot + 1));
            if (filled != null) values.put(v.getKey(), filled);
        }
        page.receive(ref, store, values);
    }

    private List<String> apply(Element view, UICommandBuilder cmd, UIEventBuilder events) {
        List<String> lines = new ArrayList<>();
        for (UICommandBuilder.Command c : cmd.getCommands()) {
            String sel = c.selector();
            switch (c.op()) {
                case "append" -> {
                    add(sel == null ? view : find(view, sel), load(c.value()));
                    lines.add("append " + (sel == null ? "" : sel + " ") + c.value());
                }
                case "set" -> {
                    int dot = sel.lastIndexOf('.');
                    if (dot < 0) throw new IllegalArgumentException("no property in " + sel);
                    find(view, sel.substring(0, dot)).props.put(sel.substring(dot + 1), c.value());
                    lines.add("set " + sel + " = " + c.value());
                }
                case "clear" -> { find(view, sel).children.clear(); lines.add("clear " + sel); }
                default -> { Element e = find(view, sel); e.parent.children.remove(e); lines.add("remove " + sel); }
            }
        }
        if (events != null) for (UIEventBuilder.Binding b : events.getBindings()) {
            find(view, b.selector()).bindings.put(b.type(), b.data());
            lines.add("bind " + b.type() + " " + b.selector() + " " + b.data());
        }
        return lines;
    }

    private void show(List<String> lines) { for (String l : lines) playerRef.toClient("[" + playerRef.getUsername() + " ui] " + l); }

    /** "#A[1] #B": the element #B inside the second child of #A. */
    private static Element find(Element from, String selector) {
        Element at = from;
        for (String step : selector.trim().split("\\s+")) {
            Matcher m = STEP.matcher(step);
            if (!m.matches()) throw new IllegalArgumentException("bad selector " + selector);
            at = descendant(at, m.group(1));
            if (at != null && m.group(2) != null) {
                int i = Integer.parseInt(m.group(2));
                at = i < at.children.size() ? at.children.get(i) : null;
            }
            if (at == null) throw new IllegalArgumentException("no element " + selector);
        }
        return at;
    }

    private static Element descendant(Element e, String id) {
        for (Element c : e.children) {
            if (id.equals(c.id)) return c;
            Element d = descendant(c, id);
            if (d != null) return d;
        }
        return null;
    }

    private static void add(Element parent, Element child) { child.parent = parent; parent.children.add(child); }

    private static Element load(String document) {
        try (InputStream in = PageManager.class.getClassLoader().getResourceAsStream("Common/UI/Custom/" + document)) {
            if (in == null) throw new IllegalArgumentException(document + " not found");
            List<String> tokens = new ArrayList<>();
            Matcher m = TOKEN.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("//[^\n]*", ""));
            while (m.find()) tokens.add(m.group());
            return new Parser(tokens).element(null);
        } catch (IOException | RuntimeException e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
            throw new IllegalArgumentException(document + " is not readable (" + e + ")");
        }
    }

    /** Type [#Id] { Property: value; ... Child { ... } ... } */
    private static final class Parser {
        private final List<String> tokens;
        private int at;

        Parser(List<String> tokens) { this.tokens = tokens; }

        Element element(String type) {
            if (type == null) type = tokens.get(at++);
            String id = tokens.get(at).startsWith("#") ? tokens.get(at++).substring(1) : null;
            if (!tokens.get(at++).equals("{")) throw new IllegalArgumentException("{ expected after " + type);
            Element e = new Element(id);
            while (!tokens.get(at).equals("}")) {
                String word = tokens.get(at++);
                if (!tokens.get(at).equals(":")) { add(e, element(word)); continue; }
                at++;
                StringBuilder value = new StringBuilder();
                while (!tokens.get(at).equals(";")) value.append(value.length() > 0 ? " " : "").append(tokens.get(at++));
                at++;
                e.props.put(word, value.toString());
            }
            at++;
            return e;
        }
    }

    private static final class Element {
        final String id;
        Element parent;
        final List<Element> children = new ArrayList<>();
        final Map<String, String> props = new HashMap<>();
        final Map<CustomUIEventBindingType, EventData> bindings = new EnumMap<>(CustomUIEventBindingType.class);

        Element(String id) { this.id = id; }
    }
}
