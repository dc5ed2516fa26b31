/*
 * Turns player clicks on NPC entity ids into calls to commandManager.handleNpcClick, using one of
 * two routes chosen in enable. If a Paper unknown-entity use event class can be loaded, a
 * reflective event executor reads the player, hand, entity id and click kind from each such event.
 * Otherwise a proxy Netty inbound handler is added to the channel pipeline of each online or
 * joining player, and it inspects every inbound packet by class name and reflection. Both routes
 * pass through shouldDispatchClick, which drops quick repeats of the same click. enable must run
 * before clicks can arrive, and shutdown undoes both routes and clears the shared maps.
 */
package me.norrerio.foNPC.interaction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.norrerio.foNPC.command.NpcCommandManager;
import me.norrerio.foNPC.model.NpcClickType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.java.JavaPlugin;

public final class NpcPacketInteractionListener implements Listener {

    /**
     * Loaded with Class.forName in createChannelReadHandler; if it cannot be loaded, no handler is
     * built and a single warning is logged.
     */
    private static final String NETTY_INBOUND_HANDLER = "io.netty.channel.ChannelInboundHandler";
    /**
     * Repeat window in milliseconds. With an accepted click at 1000, a repeat at 1100 (gap 100) is
     * dropped and one at 1121 (gap 121) is accepted; dropped clicks do not move the stored time
     * forward.
     */
    private static final long CLICK_DEDUP_MS = 120L;

    private final JavaPlugin plugin;
    private final NpcCommandManager commandManager;
    /**
     * Player UUID to pipeline handler name, written only after the handler is confirmed present in
     * the pipeline; uninject removes a handler only for players found here. It is written from the
     * Netty event loop as well as the main thread.
     */
    private final Map<UUID, String> injectedHandlers = new ConcurrentHashMap<>();
    /**
     * Key "uuid:entityId:CLICKTYPE" to the time in milliseconds of the last accepted click; it is
     * pruned once it holds more than 2048 entries.
     */
    private final Map<String, Long> recentClickTimes = new ConcurrentHashMap<>();
    /**
     * Keeps the missing-Netty warning to a single log line.
     */
    private boolean warnedMissingNetty;
    /**
     * True while the Paper bridge listener is registered; join and quit then skip pipeline
     * injection.
     */
    private boolean paperUnknownEntityHook;
    private Listener paperUnknownEntityListener;

    public NpcPacketInteractionListener(JavaPlugin plugin, NpcCommandManager commandManager) {
        this.plugin = plugin;
        this.commandManager = commandManager;
    }

    /**
     * The hook is tried first so that paperUnknownEntityHook is settled before deciding whether
     * players already online need a pipeline handler.
     */
    public void enable() {
        tryEnablePaperUnknownEntityHook();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Packet injection is only needed when Paper's unknown-entity event is unavailable
        if (!paperUnknownEntityHook) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                inject(player);
            }
        }
    }

    /**
     * The bridge listener goes first, then each online player's handler; uninject returns at once
     * for players with no entry in injectedHandlers, so on the Paper route that loop does nothing.
     */
    public void shutdown() {
        if (paperUnknownEntityListener != null) {
            HandlerList.unregisterAll(paperUnknownEntityListener);
            paperUnknownEntityListener = null;
            paperUnknownEntityHook = false;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            uninject(player);
        }
        injectedHandlers.clear();
        recentClickTimes.clear();
        HandlerList.unregisterAll(this);
    }

    /**
     * The Paper route reads clicks from events, so no pipeline handler is needed.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (paperUnknownEntityHook) {
            return;
        }
        inject(event.getPlayer());
    }

    /**
     * Disconnect handling reaches the command manager on both routes; only the pipeline removal
     * depends on the route.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        commandManager.handlePlayerDisconnect(event.getPlayer());
        if (paperUnknownEntityHook) {
            return;
        }
        uninject(event.getPlayer());
    }

    /**
     * runTask moves the refresh to a later server tick instead of running it inside the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Bukkit.getScheduler().runTask(plugin, () -> commandManager.refreshViewer(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Bukkit.getScheduler().runTask(plugin, () -> commandManager.refreshViewer(event.getPlayer()));
    }

    /**
     * The current Paper package name is tried before the older one. The result is recorded in
     * paperUnknownEntityHook and paperUnknownEntityListener, which is what enable and the join and
     * quit handlers read.
     */
    private boolean tryEnablePaperUnknownEntityHook() {
        Class<?> eventClass = classOrNull("io.papermc.paper.event.player.PlayerUseUnknownEntityEvent");
        if (eventClass == null) {
            eventClass = classOrNull("com.destroystokyo.paper.event.player.PlayerUseUnknownEntityEvent");
        }
        if (eventClass == null || !Event.class.isAssignableFrom(eventClass)) {
            return false;
        }

        @SuppressWarnings("unchecked")
        Class<? extends Event> bukkitEventClass = (Class<? extends Event>) eventClass;

        // The empty listener only serves as the owner of the registration, so shutdown can
        // unregister it with HandlerList.unregisterAll.
        Listener bridgeListener = new Listener() {
        };

        // Filters run in order: event type, player, main hand, positive entity id, click type,
        // then the dedup window. Only a click that passes all of them reaches handleNpcClick,
        // which is called directly on the thread firing the event.
        EventExecutor executor = (listener, event) -> {
            if (!bukkitEventClass.isInstance(event)) {
                return;
            }

            if (!(invokeNoArg(event, "getPlayer") instanceof Player player)) {
                return;
            }
            if (isOffHandPaperEvent(event)) {
                return;
            }

            Integer entityId = extractEntityId(event);
            // Non-positive ids are rejected here, the same rule shouldDispatchClick applies.
            if (entityId == null || entityId <= 0) {
                return;
            }

            NpcClickType clickType = extractPaperEventClickType(event);
            if (clickType == null) {
                return;
            }
            if (!shouldDispatchClick(player, entityId, clickType)) {
                return;
            }

            commandManager.handleNpcClick(player, entityId, clickType);
        };

        // With ignoreCancelled set to true, events already cancelled by another listener are not
        // passed to the executor.
        Bukkit.getPluginManager().registerEvent(
                bukkitEventClass,
                bridgeListener,
                EventPriority.NORMAL,
                executor,
                plugin,
                true
        );
        paperUnknownEntityHook = true;
        paperUnknownEntityListener = bridgeListener;
        return true;
    }

    /**
     * isMainHand is used when the event has it. Otherwise a getHand enum whose lowercased name
     * contains "off" (OFF_HAND becomes "off_hand") counts as off-hand. If neither method works,
     * the event is treated as main-hand.
     */
    private boolean isOffHandPaperEvent(Object event) {
        Boolean mainHand = invokeBooleanNoArg(event, "isMainHand");
        if (mainHand != null) {
            return !mainHand;
        }
        return invokeNoArg(event, "getHand") instanceof Enum<?> hand
                && hand.name().toLowerCase(Locale.ROOT).contains("off");
    }

    /**
     * isAttack true gives LEFT_CLICK and false gives RIGHT_CLICK. Without it, a getAction enum
     * name containing "attack" or "interact" decides, and anything else falls back to RIGHT_CLICK,
     * so every path returns a value.
     */
    private NpcClickType extractPaperEventClickType(Object event) {
        Boolean attack = invokeBooleanNoArg(event, "isAttack");
        if (Boolean.TRUE.equals(attack)) {
            return NpcClickType.LEFT_CLICK;
        }
        if (Boolean.FALSE.equals(attack)) {
            return NpcClickType.RIGHT_CLICK;
        }

        Object action = invokeNoArg(event, "getAction");
        if (action instanceof Enum<?> actionEnum) {
            String actionName = actionEnum.name().toLowerCase(Locale.ROOT);
            if (actionName.contains("attack")) {
                return NpcClickType.LEFT_CLICK;
            }
            if (actionName.contains("interact")) {
                return NpcClickType.RIGHT_CLICK;
            }
        }

        return NpcClickType.RIGHT_CLICK;
    }

    /**
     * The first pipelineGet runs on the calling thread and only records a handler that is already
     * present. The event-loop task checks again before adding, so a handler added in between is
     * not added twice.
     */
    private void inject(Player player) {
        Object channel = resolveChannel(player);
        if (channel == null) {
            return;
        }

        // The name is fixed per UUID, so a later inject can find an existing handler by name.
        String handlerName = handlerName(player.getUniqueId());
        Object pipeline = invokeNoArg(channel, "pipeline");
        if (pipeline == null) {
            return;
        }

        if (pipelineGet(pipeline, handlerName) != null) {
            injectedHandlers.put(player.getUniqueId(), handlerName);
            return;
        }

        Object handler = createChannelReadHandler(player);
        if (handler == null) {
            return;
        }

        runOnEventLoop(channel, () -> {
            Object livePipeline = invokeNoArg(channel, "pipeline");
            if (livePipeline == null || pipelineGet(livePipeline, handlerName) != null) {
                return;
            }
            // Place the handler ahead of the server's packet handler so packets are seen before they are consumed
            if (pipelineGet(livePipeline, "packet_handler") != null) {
                pipelineAddBefore(livePipeline, "packet_handler", handlerName, handler);
            } else {
                // With no "packet_handler" entry, the handler goes at the end of the pipeline.
                pipelineAddLast(livePipeline, handlerName, handler);
            }
            // The entry is recorded only after the add is visible in the pipeline, so a failed add
            // leaves nothing for uninject to remove.
            if (pipelineGet(livePipeline, handlerName) != null) {
                injectedHandlers.put(player.getUniqueId(), handlerName);
            }
        });
    }

    /**
     * Removing the map entry first makes a second uninject for the same player return at once. The
     * pipeline removal then runs on the channel's event loop.
     */
    private void uninject(Player player) {
        String handlerName = injectedHandlers.remove(player.getUniqueId());
        if (handlerName == null) {
            return;
        }

        Object channel = resolveChannel(player);
        if (channel == null) {
            return;
        }

        runOnEventLoop(channel, () -> {
            Object pipeline = invokeNoArg(channel, "pipeline");
            if (pipeline == null) {
                return;
            }
            if (pipelineGet(pipeline, handlerName) != null) {
                pipelineRemove(pipeline, handlerName);
            }
        });
    }

    /**
     * One proxy is built per player and captures that player, which is how a packet read on the
     * channel is tied back to its sender.
     */
    private Object createChannelReadHandler(Player player) {
        Class<?> inboundHandlerClass = classOrNull(NETTY_INBOUND_HANDLER);
        if (inboundHandlerClass == null) {
            if (!warnedMissingNetty) {
                warnedMissingNetty = true;
                plugin.getLogger().warning("Netty classes are unavailable; NPC click packet listener is disabled.");
            }
            return null;
        }

        // Netty is accessed reflectively, so the inbound handler is built as a dynamic proxy
        return Proxy.newProxyInstance(
                inboundHandlerClass.getClassLoader(),
                new Class<?>[]{inboundHandlerClass},
                (proxy, method, args) -> {
                    String methodName = method.getName();
                    if (methodName.equals("channelRead")) {
                        // Netty calls channelRead(ctx, msg), so args[0] is the context and args[1]
                        // the inbound message.
                        Object packet = args != null && args.length >= 2 ? args[1] : null;
                        InteractionData interactionData = parseInteractionPacket(packet);
                        if (interactionData != null) {
                            int entityId = interactionData.entityId();
                            NpcClickType clickType = interactionData.clickType();
                            // The dedup check runs on the event loop at read time. handleNpcClick
                            // is handed to the main thread with runTask because channelRead runs
                            // on a Netty thread.
                            if (shouldDispatchClick(player, entityId, clickType)) {
                                Bukkit.getScheduler().runTask(plugin, () -> commandManager.handleNpcClick(player, entityId, clickType));
                            }
                        }

                        // Every message is passed on with ctx.fireChannelRead, whether or not it
                        // was an NPC click, so the server still processes the packet. A failed
                        // forward is swallowed by invokeIfPresent.
                        if (args != null && args.length >= 2 && args[0] != null) {
                            invokeIfPresent(args[0], "fireChannelRead", args[1]);
                        }
                        return null;
                    }
                    // The other inbound events are passed on as ctx.fireXxx, so the server still
                    // sees disconnects, errors and user events on this channel.
                    if ((methodName.startsWith("channel") || methodName.equals("exceptionCaught") || methodName.equals("userEventTriggered"))
                            && args != null && args.length >= 1 && args[0] != null) {
                        // The event name gets "fire" prepended and its first letter capitalised,
                        // so "channelInactive" becomes "fireChannelInactive" and "exceptionCaught"
                        // becomes "fireExceptionCaught". The arguments after ctx are passed along
                        // unchanged.
                        String fireName = "fire" + Character.toUpperCase(methodName.charAt(0)) + methodName.substring(1);
                        invokeIfPresent(args[0], fireName, Arrays.copyOfRange(args, 1, args.length));
                        return null;
                    }

                    // Identity-based hashCode and equals make each proxy equal only to itself.
                    if (methodName.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    if (methodName.equals("equals")) {
                        return args != null && args.length == 1 && proxy == args[0];
                    }
                    if (methodName.equals("toString")) {
                        return "FoNPCPacketInboundHandler";
                    }
                    // Other methods, such as handlerAdded, get null or a zero value for their
                    // return type. void counts as primitive but matches no branch in defaultValue,
                    // so it gets null.
                    return defaultValue(method.getReturnType());
                }
        );
    }

    /**
     * For example, UUID 123e4567-e89b-12d3-a456-426614174000 gives
     * "fonpc_interact_123e4567e89b12d3a456426614174000".
     */
    private String handlerName(UUID uuid) {
        return "fonpc_interact_" + uuid.toString().replace("-", "");
    }

    /**
     * Checks run in order: class-name match, positive entity id, not off-hand, click type. Any
     * failure returns null, and the packet is still forwarded by the caller.
     */
    private InteractionData parseInteractionPacket(Object packet) {
        if (packet == null) {
            return null;
        }

        if (!isLikelyInteractPacket(packet)) {
            return null;
        }

        Integer entityId = extractEntityId(packet);
        if (entityId == null || entityId <= 0) {
            return null;
        }

        if (isOffHandInteraction(packet)) {
            return null;
        }

        NpcClickType clickType = extractClickType(packet);
        if (clickType == null) {
            return null;
        }

        return new InteractionData(entityId, clickType);
    }

    /**
     * The lowercased full class name is matched on fragments; "interact" alone is enough, so any
     * class whose name contains it passes.
     */
    private boolean isLikelyInteractPacket(Object packet) {
        if (packet == null) {
            return false;
        }

        String className = packet.getClass().getName().toLowerCase(Locale.ROOT);
        if (className.contains("serverboundinteractpacket")
                || className.contains("packetplayinuseentity")
                || className.contains("useentity")
                || className.contains("interact")) {
            return true;
        }

        // Other classes in a package path containing "network.protocol.game" pass if they have a
        // public getAction returning non-null or any positive int getter or field.
        if (className.contains("network.protocol.game")) {
            return invokeNoArg(packet, "getAction") != null || extractEntityId(packet) != null;
        }

        return false;
    }

    /**
     * Null player, non-positive id or null click type never dispatch. The key joins player, entity
     * and click type, for example "uuid:42:LEFT_CLICK". A left click and a right click on the same
     * entity inside the window are therefore both accepted.
     */
    private boolean shouldDispatchClick(Player player, int entityId, NpcClickType clickType) {
        if (player == null || entityId <= 0 || clickType == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        String key = player.getUniqueId() + ":" + entityId + ":" + clickType.name();
        Long previous = recentClickTimes.get(key);
        if (previous != null && now - previous <= CLICK_DEDUP_MS) {
            return false;
        }

        recentClickTimes.put(key, now);
        // Pruning runs only when an insert pushes the size past 2048, so the map can hover just
        // above that bound between prunes.
        if (recentClickTimes.size() > 2048) {
            pruneRecentClickTimes(now);
        }
        return true;
    }

    /**
     * The cutoff is eight windows back. With CLICK_DEDUP_MS of 120 and now at 10000, the threshold
     * is 9040 and older entries are dropped. remove(key, timestamp) leaves an entry alone if
     * another thread has just stored a newer time.
     */
    private void pruneRecentClickTimes(long now) {
        long threshold = now - (CLICK_DEDUP_MS * 8L);
        for (Map.Entry<String, Long> entry : recentClickTimes.entrySet()) {
            Long timestamp = entry.getValue();
            if (timestamp == null || timestamp < threshold) {
                recentClickTimes.remove(entry.getKey(), timestamp);
            }
        }
    }

    // Prefers an int getter or field whose name mentions "entity" or "id"; otherwise the first positive int found
    private Integer extractEntityId(Object packet) {
        // Holds the first positive int seen from any method or field, used only when no entity- or
        // id-named member has a positive value.
        Integer fallback = null;
        try {
            for (Method method : packet.getClass().getMethods()) {
                // Public methods (including inherited ones) are scanned before the class's own
                // declared int fields; superclass fields are not read. getMethods returns no fixed
                // order, so when several methods match, the winner is not fixed.
                // Object's own methods, such as hashCode, carry no packet data.
                if (method.getParameterCount() != 0 || method.getDeclaringClass() == Object.class
                        || (method.getReturnType() != int.class && method.getReturnType() != Integer.class)) {
                    continue;
                }
                String name = method.getName().toLowerCase(Locale.ROOT);
                Object out = method.invoke(packet);
                if (!(out instanceof Number number)) {
                    continue;
                }
                int value = number.intValue();
                if (value <= 0) {
                    continue;
                }
                // Names are matched as lowercase substrings, so "getEntityId", "getId" and any
                // other name containing "id" all qualify.
                if (name.contains("entity") || name.contains("id")) {
                    return value;
                }
                if (fallback == null) {
                    fallback = value;
                }
            }

            for (Field field : packet.getClass().getDeclaredFields()) {
                // Only primitive int fields count here; Integer fields are skipped, unlike the
                // Integer-returning methods above.
                if (field.getType() != int.class) {
                    continue;
                }
                field.setAccessible(true);
                int value = field.getInt(packet);
                if (value <= 0) {
                    continue;
                }
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (name.contains("entity") || name.contains("id")) {
                    return value;
                }
                if (fallback == null) {
                    fallback = value;
                }
            }
        } catch (Exception ignored) {
            // Any reflection failure ends the scan and returns the fallback gathered so far, even
            // if an entity- or id-named member would have come later.
            return fallback;
        }
        return fallback;
    }

    /**
     * The order is: an attack boolean method on the packet, then one on the packet's getAction
     * result, then an action class whose simple name contains "attack". Anything else gives
     * RIGHT_CLICK, so the result is never null.
     */
    private NpcClickType extractClickType(Object packet) {
        Boolean directAttack = readAttackFlag(packet);
        if (Boolean.TRUE.equals(directAttack)) {
            return NpcClickType.LEFT_CLICK;
        }
        if (Boolean.FALSE.equals(directAttack)) {
            return NpcClickType.RIGHT_CLICK;
        }

        Object action = invokeNoArg(packet, "getAction");
        Boolean actionAttack = readAttackFlag(action);
        if (Boolean.TRUE.equals(actionAttack)) {
            return NpcClickType.LEFT_CLICK;
        }
        if (Boolean.FALSE.equals(actionAttack)) {
            return NpcClickType.RIGHT_CLICK;
        }

        if (action != null) {
            if (action.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("attack")) {
                return NpcClickType.LEFT_CLICK;
            }
        }

        return NpcClickType.RIGHT_CLICK;
    }

    /**
     * The action object is checked before the packet itself, and an off-hand reading from either
     * one rejects the interaction.
     */
    private boolean isOffHandInteraction(Object packet) {
        Object action = invokeNoArg(packet, "getAction");
        if (isOffHand(action)) {
            return true;
        }
        return isOffHand(packet);
    }

    /**
     * Only public no-arg methods returning an enum whose simple type name contains "hand" are
     * read. The first value whose lowercased name contains "off" makes this true, and methods that
     * throw are skipped.
     */
    private boolean isOffHand(Object target) {
        if (target == null) {
            return false;
        }

        for (Method method : target.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || !method.getReturnType().isEnum()) {
                continue;
            }
            String returnTypeName = method.getReturnType().getSimpleName().toLowerCase(Locale.ROOT);
            if (!returnTypeName.contains("hand")) {
                continue;
            }
            try {
                Object value = method.invoke(target);
                if (!(value instanceof Enum<?> hand)) {
                    continue;
                }
                String handName = hand.name().toLowerCase(Locale.ROOT);
                if (handName.contains("off")) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * The first public no-arg boolean method with "attack" in its name that can be called decides
     * the result. getMethods has no fixed order, so if several such methods exist, which one
     * decides is not fixed. null means none was found, and the caller then tries its next source.
     */
    private Boolean readAttackFlag(Object target) {
        if (target == null) {
            return null;
        }
        for (Method method : target.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() != boolean.class) {
                continue;
            }
            String methodName = method.getName().toLowerCase(Locale.ROOT);
            if (!methodName.contains("attack")) {
                continue;
            }
            try {
                return (Boolean) method.invoke(target);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    // Walks player handle -> connection listener -> network connection -> Netty channel
    private Object resolveChannel(Player player) {
        try {
            Object handle = invokeNoArg(player, "getHandle");
            if (handle == null) {
                return null;
            }
            // readField searches superclasses too, so the field can be declared anywhere above the
            // handle's runtime class.
            Object listener = readField(handle, "connection");
            if (listener == null) {
                return null;
            }

            Object networkConnection = readField(listener, "connection");
            if (networkConnection == null) {
                // If there is no field literally named "connection", the first non-null field
                // whose type simple name contains "Connection" is used.
                networkConnection = firstFieldValueOfType(listener, "Connection");
            }
            if (networkConnection == null) {
                return null;
            }

            Object directChannel = readField(networkConnection, "channel");
            // isNettyChannel checks the runtime class's package, so an io.netty.channel subtype
            // such as io.netty.channel.socket.nio.NioSocketChannel is accepted.
            if (isNettyChannel(directChannel)) {
                return directChannel;
            }

            // When no usable "channel" field exists, public no-arg methods returning an
            // io.netty.channel type are tried in getMethods order until one yields a channel.
            for (Method method : networkConnection.getClass().getMethods()) {
                if (method.getParameterCount() != 0 || !method.getReturnType().getName().startsWith("io.netty.channel")) {
                    continue;
                }
                Object methodChannel = method.invoke(networkConnection);
                if (isNettyChannel(methodChannel)) {
                    return methodChannel;
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean isNettyChannel(Object value) {
        return value != null && value.getClass().getName().startsWith("io.netty.channel");
    }

    /**
     * Pipeline changes run on the channel's event loop. If there is no event loop, the caller is
     * already on it, or execute cannot be called, the task runs at once on the current thread.
     */
    private void runOnEventLoop(Object channel, Runnable runnable) {
        Object eventLoop = invokeNoArg(channel, "eventLoop");
        if (eventLoop == null) {
            runnable.run();
            return;
        }

        Boolean inEventLoop = invokeBooleanNoArg(eventLoop, "inEventLoop");
        if (Boolean.TRUE.equals(inEventLoop)) {
            runnable.run();
            return;
        }

        if (!invokeIfPresent(eventLoop, "execute", runnable)) {
            runnable.run();
        }
    }

    /**
     * null covers both an absent handler and a failed reflective call; callers cannot tell the two
     * apart.
     */
    private Object pipelineGet(Object pipeline, String name) {
        return invokeReturnValue(pipeline, "get", name);
    }

    private boolean pipelineAddBefore(Object pipeline, String baseName, String handlerName, Object handler) {
        return invokeIfPresent(pipeline, "addBefore", baseName, handlerName, handler);
    }

    private boolean pipelineAddLast(Object pipeline, String handlerName, Object handler) {
        return invokeIfPresent(pipeline, "addLast", handlerName, handler);
    }

    private boolean pipelineRemove(Object pipeline, String handlerName) {
        return invokeIfPresent(pipeline, "remove", handlerName);
    }

    /**
     * getMethod finds public methods only, including inherited ones. A missing method, an access
     * failure or an exception thrown by the method all give null.
     */
    private Object invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Boolean invokeBooleanNoArg(Object target, String methodName) {
        Object result = invokeNoArg(target, methodName);
        return result instanceof Boolean bool ? bool : null;
    }

    /**
     * The first public method with matching name, argument count and compatible arguments is
     * invoked, so getMethods order decides between overloads. Unlike invokeIfPresent, this path
     * does not call trySetAccessible.
     */
    private Object invokeReturnValue(Object target, String methodName, Object... args) {
        if (target == null) {
            return null;
        }
        try {
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                    continue;
                }
                if (!parametersCompatible(method.getParameterTypes(), args)) {
                    continue;
                }
                return method.invoke(target, args);
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns true only when a matching method was found and returned normally; an exception
     * thrown inside the invoked method gives false.
     */
    private boolean invokeIfPresent(Object target, String methodName, Object... args) {
        if (target == null) {
            return false;
        }
        try {
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                    continue;
                }
                if (!parametersCompatible(method.getParameterTypes(), args)) {
                    continue;
                }
                // Netty's context classes are not public, so their public methods are opened
                // before the call.
                method.trySetAccessible();
                method.invoke(target, args);
                return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A null argument fits any reference parameter but no primitive one. A boxed argument matches
     * only its exact primitive with no widening, so Integer 5 for a long parameter is rejected.
     */
    private boolean parametersCompatible(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameterType = parameterTypes[i];
            Object arg = args[i];
            if (arg == null) {
                if (parameterType.isPrimitive()) {
                    return false;
                }
                continue;
            }

            if (parameterType.isPrimitive()) {
                if (!primitiveMatches(parameterType, arg.getClass())) {
                    return false;
                }
                continue;
            }

            if (!parameterType.isInstance(arg)) {
                return false;
            }
        }
        return true;
    }

    private boolean primitiveMatches(Class<?> primitive, Class<?> wrapper) {
        return (primitive == boolean.class && wrapper == Boolean.class)
                || (primitive == byte.class && wrapper == Byte.class)
                || (primitive == short.class && wrapper == Short.class)
                || (primitive == int.class && wrapper == Integer.class)
                || (primitive == long.class && wrapper == Long.class)
                || (primitive == float.class && wrapper == Float.class)
                || (primitive == double.class && wrapper == Double.class)
                || (primitive == char.class && wrapper == Character.class);
    }

    /**
     * Searches from the runtime class upward, so a field declared in a subclass shadows one with
     * the same name in a superclass. Any failure, including a denied setAccessible, moves the
     * search to the superclass.
     */
    private Object readField(Object target, String name) {
        if (target == null) {
            return null;
        }
        Class<?> current = target.getClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Exception ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Matching fields holding null are skipped. The first non-null match wins, with subclass
     * fields checked before superclass fields.
     */
    private Object firstFieldValueOfType(Object target, String typeNameFragment) {
        if (target == null) {
            return null;
        }
        Class<?> current = target.getClass();
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                try {
                    if (!field.getType().getSimpleName().contains(typeNameFragment)) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(target);
                    if (value != null) {
                        return value;
                    }
                } catch (Exception ignored) {
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    private Class<?> classOrNull(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * A proxy handler that returns null for a primitive return type makes the proxy throw
     * NullPointerException, so primitive methods get their zero value instead.
     */
    private Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0F;
        }
        if (type == double.class) {
            return 0D;
        }
        if (type == char.class) {
            return '\0';
        }
        return null;
    }

    /**
     * Holds the positive entity id and click type read from a packet on the Netty route.
     */
    private record InteractionData(int entityId, NpcClickType clickType) {
    }
}
