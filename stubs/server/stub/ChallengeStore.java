/* Part of the replacement server (stubs/): the challenges, their publications, likes, ratings,
 * subscriptions, seasons, reports and corporate feedback, in memory, with the rules the answers
 * are computed from.
 *
 * Time: a public challenge runs in seasons of 24 hours from its creation, one after the other; the
 * winner shown is the best liked publication of the season before. A challenge with an end date
 * (the seeded competition and corporate challenge) has one season that ends then.
 *
 * Seed data (what the app cannot create itself), made when the store is made:
 * - one corporate challenge, #TeamPhoto, joined with the code "TEAM2024" (at most 3 participants,
 *   support contact support@business.example), running for 30 days;
 * - one competition, #PhotoCup (at least 1 publication to take part), running for 14 days;
 * - one ad (type 0: it opens #PhotoCup), shown at the end of the first page of the challenge lists.
 * They belong to the account "prirario", which is not a user who can sign in.
 */
package stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class ChallengeStore {

    public static final long DAY = 24 * 3600;

    /** A challenge: public, a competition, or a corporate one joined by code. */
    public static final class Challenge {
        public int cid;
        public String uid;
        public String hashtag;
        public String description;
        public int category;
        public String owner;
        public long createdAt;
        /** 0 for a public challenge (seasons of a day, without end), else the end of its one season */
        public long endsAt;
        public String latitude;
        public String longitude;
        public boolean competition;
        public boolean corporate;
        public boolean deleted;
        /** corporate: the code, the limit of participants and how the screen shows it */
        public String code = "";
        public int nbMaxParticipants = -1;
        public String supportContact = "";
        public String pathBanner = "";
        public String rulesUrl = "";
        public String present = "";
        public String primaryColor = "";
        public String textColor = "";
        /** competition: the rules, the least number of publications, and when it opens */
        public int nbMinParticipation = 1;
        public String rules = "";
        public long startDate;
        public boolean showBannerBeforeStartDate;
        public final Set<String> subscribers = ConcurrentHashMap.newKeySet();
        public final Map<String, Float> ratings = new ConcurrentHashMap<>();
        public final Set<String> feedbackGiven = ConcurrentHashMap.newKeySet();
        /** the publication the challenge was created with, shown as its picture */
        public Publication cover;
    }

    /** A publication (a picture posted in a challenge). */
    public static final class Publication {
        public int postId;
        public String uid;
        public int cid;
        public String username;
        public String picture;
        public String mediaRatio = "0";
        public long createdAt;
        public String latitude;
        public String longitude;
        public boolean deleted;
        public final Set<String> likes = ConcurrentHashMap.newKeySet();
    }

    /** A report of abuse or of a bug. */
    public static final class Report {
        public String username;
        public String type;
        public String kind;
        public String content;
        public long at;
    }

    /** An ad of the lists; type 0/1 opens the challenge "cid&hashtag" in informations, 2 a store page, 3 a web page. */
    public static final class Ad {
        public int aid;
        public String admin;
        public String description;
        public int type;
        public String informations;
        public String picture = "";
        public String publicationUID = "";
    }

    /** A participant's feedback on a corporate challenge that is over. */
    public static final class Feedback {
        public String username;
        public int cid;
        public int likedTheme;
        public String likedThemeDetails;
        public int readyForNew;
        public String rating;
        public String text;
    }

    public final List<Challenge> challenges = new CopyOnWriteArrayList<>();
    public final List<Feedback> feedbacks = new CopyOnWriteArrayList<>();
    public final List<Ad> ads = new CopyOnWriteArrayList<>();
    public final List<Publication> publications = new CopyOnWriteArrayList<>();
    public final List<Report> reports = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextCid = new AtomicInteger(1);
    private final AtomicInteger nextPostId = new AtomicInteger(1);

    ChallengeStore() {
        long now = now();
        Challenge corporate = newChallenge("prirario", "TeamPhoto", "Show your team at work: one picture a day.", 0, now);
        corporate.corporate = true;
        corporate.endsAt = now + 30 * DAY;
        corporate.code = "TEAM2024";
        corporate.nbMaxParticipants = 3;
        corporate.supportContact = "support@business.example";
        corporate.rulesUrl = "/corporate_rules";
        corporate.primaryColor = "#1565c0";
        corporate.textColor = "#ffffff";
        Challenge cup = newChallenge("prirario", "PhotoCup", "The photo competition of the season: the most liked picture wins.", 0, now);
        cup.competition = true;
        cup.startDate = now;
        cup.endsAt = now + 14 * DAY;
        cup.rules = "/competitions";
        cup.nbMinParticipation = 1;
        cup.showBannerBeforeStartDate = true;
        Ad ad = new Ad();
        ad.aid = 1;
        ad.admin = "prirario";
        ad.description = "Take part in #PhotoCup";
        ad.type = 0;
        ad.informations = cup.cid + "&#" + cup.hashtag;
        ads.add(ad);
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public Challenge newChallenge(String owner, String hashtag, String description, int category, long now) {
        Challenge c = new Challenge();
        c.cid = nextCid.getAndIncrement();
        c.uid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        c.owner = owner;
        c.hashtag = hashtag;
        c.description = description;
        c.category = category;
        c.createdAt = now;
        c.startDate = now;
        challenges.add(c);
        return c;
    }

    /** Stores the picture under the name the app builds its picture URLs with (UrlBuilder). */
    public Publication newPublication(Challenge c, String username, byte[] picture, String extension,
                                      String latitude, String longitude, long now) {
        Publication p = new Publication();
        p.postId = nextPostId.getAndIncrement();
        p.uid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        p.cid = c.cid;
        p.username = username;
        p.picture = "pub" + p.postId + (java.util.Arrays.asList(".jpg", ".jpeg", ".png").contains(extension) ? extension : ".jpg");
        p.mediaRatio = ratio(picture);
        p.createdAt = now;
        p.latitude = latitude;
        p.longitude = longitude;
        Store.get().pictures.put("PhotoChallenge_" + p.picture, picture);
        publications.add(p);
        return p;
    }

    /** "0" for a square picture (or one that can't be read), else "width:height" in lowest terms. */
    static String ratio(byte[] picture) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
            if (image == null || image.getWidth() == image.getHeight()) {
                return "0";
            }
            int w = image.getWidth();
            int h = image.getHeight();
            int g = gcd(w, h);
            return (w / g) + ":" + (h / g);
        } catch (Exception e) {
            return "0";
        }
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    public Challenge byCid(String cid) {
        for (Challenge c : challenges) {
            if (!c.deleted && String.valueOf(c.cid).equals(cid)) {
                return c;
            }
        }
        return null;
    }

    public Challenge byUid(String uid) {
        for (Challenge c : challenges) {
            if (!c.deleted && c.uid.equals(uid)) {
                return c;
            }
        }
        return null;
    }

    public Challenge byHashtag(String hashtag) {
        for (Challenge c : challenges) {
            if (!c.deleted && c.hashtag.equalsIgnoreCase(hashtag)) {
                return c;
            }
        }
        return null;
    }

    public Publication publication(int cid, int postId) {
        for (Publication p : publications) {
            if (!p.deleted && p.cid == cid && p.postId == postId) {
                return p;
            }
        }
        return null;
    }

    public Publication publicationByUid(String uid) {
        for (Publication p : publications) {
            if (!p.deleted && p.uid.equals(uid)) {
                return p;
            }
        }
        return null;
    }

    /** The challenge's publications, newest first. */
    public List<Publication> publicationsOf(Challenge c) {
        List<Publication> list = new ArrayList<>();
        for (Publication p : publications) {
            if (!p.deleted && p.cid == c.cid) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparingLong((Publication p) -> p.createdAt).thenComparingInt(p -> p.postId).reversed());
        return list;
    }

    /** Challenges that are not deleted, newest first. */
    public List<Challenge> live() {
        List<Challenge> list = new ArrayList<>();
        for (Challenge c : challenges) {
            if (!c.deleted) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingLong((Challenge c) -> c.createdAt).thenComparingInt(c -> c.cid).reversed());
        return list;
    }

    // ---- time and seasons

    public static int season(Challenge c, long now) {
        return c.endsAt > 0 ? 1 : (int) ((now - c.createdAt) / DAY) + 1;
    }

    public static long seasonStart(Challenge c, int season) {
        return c.endsAt > 0 ? c.startDate : c.createdAt + (season - 1) * DAY;
    }

    public static long seasonEnd(Challenge c, int season) {
        return c.endsAt > 0 ? c.endsAt : c.createdAt + season * DAY;
    }

    public static boolean running(Challenge c, long now) {
        return c.endsAt == 0 || now < c.endsAt;
    }

    /** Seconds left in the current season; 0 once the challenge is over. */
    public static long secondsLeft(Challenge c, long now) {
        return running(c, now) ? Math.max(0, seasonEnd(c, season(c, now)) - now) : 0;
    }

    /** The sun step the app shows: hours left, 1 to 24; 25 once the challenge is over. */
    public static int timeOut(Challenge c, long now) {
        if (!running(c, now)) {
            return 25;
        }
        long hours = (secondsLeft(c, now) + 3599) / 3600;
        return (int) Math.max(1, Math.min(24, hours));
    }

    /** The most liked publication of a season (the earliest wins a tie), or null. */
    public Publication best(Challenge c, int season) {
        long start = seasonStart(c, season);
        long end = seasonEnd(c, season);
        Publication best = null;
        for (Publication p : publications) {
            if (p.deleted || p.cid != c.cid || p.createdAt < start || p.createdAt >= end) {
                continue;
            }
            if (best == null || p.likes.size() > best.likes.size()
                    || (p.likes.size() == best.likes.size() && p.postId < best.postId)) {
                best = p;
            }
        }
        return best;
    }

    /** The seasons that are over, first one first. */
    public static List<Integer> pastSeasons(Challenge c, long now) {
        List<Integer> list = new ArrayList<>();
        int last = running(c, now) ? season(c, now) - 1 : season(c, now);
        for (int s = 1; s <= last; s++) {
            list.add(s);
        }
        return list;
    }

    /** The winner shown with the challenge: of the last season that is over, or null. */
    public Publication winner(Challenge c, long now) {
        List<Integer> past = pastSeasons(c, now);
        return past.isEmpty() ? null : best(c, past.get(past.size() - 1));
    }

    public boolean isSubscribed(Challenge c, String username) {
        return c.owner.equals(username) || c.subscribers.contains(username);
    }

    public static String average(Challenge c) {
        if (c.ratings.isEmpty()) {
            return "0";
        }
        double sum = 0;
        for (float r : c.ratings.values()) {
            sum += r;
        }
        return String.format(java.util.Locale.ROOT, "%.1f", sum / c.ratings.size());
    }

    /** Likes a user's publications in a challenge got, all together. */
    public int likesOf(Challenge c, String username) {
        int likes = 0;
        for (Publication p : publicationsOf(c)) {
            if (p.username.equals(username)) {
                likes += p.likes.size();
            }
        }
        return likes;
    }

    public static String date(long epochSeconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochSeconds * 1000));
    }
}
