// Stand-in for the LuckPerms plug-in (a host): in-memory users behind the real net.luckperms.api interfaces.
package dev.ua.leavepulse.standin.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * Members answered: loadUser, saveUser, getUser(UUID), modifyUser; forInheritance().group(name).build(); User getUniqueId,
 * getUsername, data() add / remove / toCollection, transientData() (empty). Defaults run their own body; others throw UOE.
 */
public final class StandInLuckPerms {
    private static final Map<UUID, User> USERS = new ConcurrentHashMap<>();

    private StandInLuckPerms() { }

    /** Drops all users and registers a fresh stand-in with LuckPermsProvider. */
    static void install() {
        USERS.clear();
        UserManager users = stub(UserManager.class, Map.of(
            "loadUser/2", a -> CompletableFuture.completedFuture(USERS.computeIfAbsent((UUID) a[0], id -> user(id, (String) a[1]))),
            "saveUser/1", a -> CompletableFuture.completedFuture(null),
            "getUser/1", a -> USERS.get(a[0])));
        NodeBuilderRegistry registry = stub(NodeBuilderRegistry.class, Map.of("forInheritance/0", a -> builder()));
        LuckPerms luckPerms = stub(LuckPerms.class, Map.of("getUserManager/0", a -> users, "getNodeBuilderRegistry/0", a -> registry));
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, luckPerms);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sorted group names of the user's inheritance nodes; empty for an unknown user. */
    public static Set<String> groupsOf(UUID id) {
        Set<String> groups = new TreeSet<>();
        Optional.ofNullable(USERS.get(id)).ifPresent(u -> u.data().toCollection().forEach(n -> groups.add(((InheritanceNode) n).getGroupName())));
        return groups;
    }

    /** Named at its first load; a change of its nodes prints "[luckperms] <name or uuid> groups=[...]". */
    private static User user(UUID id, String name) {
        Set<Node> nodes = Collections.synchronizedSet(new LinkedHashSet<>());
        Function<Boolean, DataMutateResult> report = changed -> {
            if (changed) {
                StandInProxy.out("[luckperms] " + (name != null ? name : id) + " groups=" + groupsOf(id));
            }
            return changed ? DataMutateResult.SUCCESS : DataMutateResult.FAIL;
        };
        NodeMap data = stub(NodeMap.class, Map.of("add/1", a -> report.apply(nodes.add((Node) a[0])),
            "remove/1", a -> report.apply(nodes.remove((Node) a[0])), "toCollection/0", a -> List.copyOf(nodes)));
        NodeMap none = stub(NodeMap.class, Map.of("toCollection/0", a -> List.of()));
        return stub(User.class, Map.of("getUniqueId/0", a -> id, "getUsername/0", a -> name, "data/0", a -> data, "transientData/0", a -> none));
    }

    private static InheritanceNode.Builder builder() {
        String[] group = new String[1];
        InheritanceNode.Builder[] self = new InheritanceNode.Builder[1];
        self[0] = stub(InheritanceNode.Builder.class, Map.of("group/1", a -> {
            group[0] = ((String) a[0]).toLowerCase();
            return self[0];
        }, "build/0", a -> node(group[0])));
        return self[0];
    }

    /** Node "group.<name>", value true; equal to any node with the same key. */
    private static InheritanceNode node(String group) {
        String key = "group." + group;
        return stub(InheritanceNode.class, Map.of("getGroupName/0", a -> group, "getKey/0", a -> key, "getValue/0", a -> true,
            "equals/1", a -> a[0] instanceof Node n && key.equals(n.getKey()), "hashCode/0", a -> key.hashCode(), "toString/0", a -> key));
    }

    /** A proxy answering "name/paramCount" from impl, else a default method by its body, else UOE. */
    private static <T> T stub(Class<T> type, Map<String, Function<Object[], Object>> impl) {
        InvocationHandler handler = (self, m, args) -> {
            Function<Object[], Object> f = impl.get(m.getName() + "/" + m.getParameterCount());
            if (f != null) {
                return f.apply(args);
            }
            if (m.isDefault()) {
                return InvocationHandler.invokeDefault(self, m, args);
            }
            return switch (m.getName()) {
                case "equals" -> self == args[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> type.getSimpleName() + " stand-in";
                default -> throw new UnsupportedOperationException("LuckPerms stand-in: " + m);
            };
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
