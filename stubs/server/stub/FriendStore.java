/* Part of the replacement server (stubs/): friendships, friend requests and blocks, in memory.
 * Callers hold its lock (synchronized on it) across a read and the change that follows. */
package stub;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class FriendStore {
    /** each user's friends (both sides hold the pair), by name */
    private final Map<String, Set<String>> friends = new ConcurrentHashMap<>();
    /** the requests each user has received and not yet answered, oldest first */
    private final Map<String, Set<String>> demands = new ConcurrentHashMap<>();
    /** the users each user has blocked */
    private final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();

    public Set<String> friendsOf(String user) {
        return friends.computeIfAbsent(user, u -> new TreeSet<>());
    }

    public Set<String> demandsTo(String user) {
        return demands.computeIfAbsent(user, u -> new LinkedHashSet<>());
    }

    public Set<String> blockedBy(String user) {
        return blocked.computeIfAbsent(user, u -> new TreeSet<>());
    }

    public boolean areFriends(String a, String b) {
        return friendsOf(a).contains(b);
    }

    /** true when from has asked to and to has not answered */
    public boolean asked(String from, String to) {
        return demandsTo(to).contains(from);
    }

    public boolean blocks(String blocker, String other) {
        return blockedBy(blocker).contains(other);
    }

    public void befriend(String a, String b) {
        demandsTo(a).remove(b);
        demandsTo(b).remove(a);
        friendsOf(a).add(b);
        friendsOf(b).add(a);
    }

    /** Ends the friendship and the requests between the two, either way. */
    public void separate(String a, String b) {
        friendsOf(a).remove(b);
        friendsOf(b).remove(a);
        demandsTo(a).remove(b);
        demandsTo(b).remove(a);
    }
}
