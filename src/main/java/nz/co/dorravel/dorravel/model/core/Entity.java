/*
 * Base for objects mapped from API JSON, keeping at most one live instance per class and id.
 * downloadOne and downloadAll fetch JSON through Communication and convert it with
 * MappableJsonObject. Its convertToEntity reuses a cached instance for the id and runs mapping on
 * it again, so every holder sees the fresh fields. The cache is keyed by class name and then id
 * and holds entities weakly; entities without an id are not cached. The serialization hooks return
 * the original or cached object rather than a copy when an entity is read back.
 */
package nz.co.dorravel.dorravel.model.core;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Entity extends BaseEntity implements Serializable {

    /**
     * Null until mapping sets it; once set, it keys the cache and drives hashCode and equals.
     */
    public Integer id;

    // Cache for entities stored in memory. The entities are held weakly; a weak key would be held
    // strongly by its entity's id, and dropped once a remapping boxes a new id.
    private static final Map<String, Map<Integer, WeakReference<Entity>>> references = new HashMap<>();

    // Holds entities being serialized so that deserializing them yields the same object
    private static final Map<String, Entity> temporaryReferences = new WeakHashMap<>();

    // Temporary ID used if the entity can't be cached
    private final String temporaryId = UUID.randomUUID().toString();

    /**
     * Returns null when the class has no map, the id is absent, or the entity was collected. Being
     * static synchronized, it shares the class lock with addToCache, so cache reads and writes do
     * not overlap.
     */
    private static synchronized <T extends Entity> T getFromCache(Class<T> c, int id) {
        String type = c.getName();

        Map<Integer, WeakReference<Entity>> localRefs = references.get(type);

        if (localRefs == null || localRefs.get(id) == null) {
            return null;
        }

        return (T) localRefs.get(id).get();
    }

    /**
     * Caches only entities with a non-null id, replacing any earlier reference for that id; if a
     * live cached entity has a different hashCode, it throws instead.
     */
    private static synchronized void addToCache(Entity entity) {
        String type = entity.getClass().getName();

        if (entity.id != null) {
            Entity existing = getFromCache(entity.getClass(), entity.id);

            if (existing != null && existing.hashCode() != entity.hashCode()) {
                throw new RuntimeException("Attempting to replace existing entity with different object");
            }

            if (references.get(type) == null) {
                references.put(type, new HashMap<Integer, WeakReference<Entity>>());
            }

            references.get(type).put(entity.id, new WeakReference<>(entity));
        }
    }

    /**
     * Expects a JSON object reply; a failed request, an error reply or a parse failure all reject
     * the returned Promise.
     */
    public static <T extends Entity> Promise<T> downloadOne(final Class<T> type, final URL url, final JSONObject data) {
        return new Promise<>(new Promise.PromiseAction<T>() {
            @Override
            public void run() {
                Communication
                        .downloadJson(url, data)
                        .then(s -> {
                            try {
                                resolve(new MappableJsonObject(s).convertToEntity(type));
                            } catch (JSONException e) {
                                reject(e);
                            }
                        })
                        .catchError(e -> reject(e));
            }
        });
    }

    public static <T extends Entity> Promise<T> downloadOne(final Class<T> type, final URL url) {
        return downloadOne(type, url, new JSONObject());
    }

    /**
     * Expects a JSON array reply. The array is wrapped under the key "array" so getEntities can
     * convert it, and elements that are not objects or cannot be instantiated are skipped.
     */
    public static <T extends Entity> Promise<List<T>> downloadAll(final Class<T> type, final URL url, final JSONObject data) {
        return new Promise<>(new Promise.PromiseAction<List<T>>() {
            @Override
            public void run() {
                Communication
                        .downloadJson(url, data)
                        .then(s -> {
                            try {
                                JSONArray array = new JSONArray(s);
                                MappableJsonObject mappable = new MappableJsonObject();
                                mappable.put("array", array);

                                resolve(mappable.getEntities("array", type));
                            } catch (JSONException e) {
                                reject(e);
                            }
                        })
                        .catchError(e -> reject(e));
            }
        });
    }

    public static <T extends Entity> Promise<List<T>> downloadAll(final Class<T> type, final URL url) {
        return downloadAll(type, url, new JSONObject());
    }

    /**
     * Defaults to the class's toString, such as "class
     * nz.co.dorravel.dorravel.model.orders.Order"; hashCode and equals build on it.
     */
    protected String getClassName() {
        return getClass().toString();
    }

    /**
     * For an Order with id 5, this hashes the string "class
     * nz.co.dorravel.dorravel.model.orders.Order:5"; while id is null it hashes the temporary id
     * instead. An entity put in a hash-based collection before mapping sets its id hashes
     * differently afterwards.
     */
    @Override
    public int hashCode() {
        if (id == null) {
            return (getClassName() + ":" + temporaryId).hashCode();
        } else {
            return (getClassName() + ":" + id).hashCode();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Same class name and id, or the same temporaryId when there is no id; equal hashes alone
        // may come from different strings.
        return obj instanceof Entity && obj.hashCode() == this.hashCode() && ((Entity) obj).getClassName().equals(getClassName())
                && (id == null ? temporaryId.equals(((Entity) obj).temporaryId) : id.equals(((Entity) obj).id));
    }

    /**
     * Reads id from the "id" key, where a missing id becomes 0 through the lenient getInt.
     * convertToEntity calls this on new and cached instances alike, so it must work when run again
     * on an object already mapped.
     */
    protected void mapping(MappableJsonObject json) {
        id = json.getInt("id");
    }

    /**
     * Records this object under its temporaryId as it is written, so readResolve in the same
     * process can hand back this very object.
     */
    public Object writeReplace() throws ObjectStreamException {
        temporaryReferences.put(temporaryId, this);

        return this;
    }

    /**
     * Resolves a deserialized copy in this order: first the object registered by writeReplace,
     * whose entry is removed so only the first read finds it; then the cached entity with the same
     * class and id; else this copy, which is cached when it has an id.
     */
    public Object readResolve() throws ObjectStreamException {
        Entity ret = temporaryReferences.get(temporaryId);
        temporaryReferences.remove(temporaryId);

        if (ret == null && id != null) {
            ret = getFromCache(getClass(), id);
        }

        if (ret == null) {
            if (id != null) {
                addToCache(this);
            }

            ret = this;
        }

        return ret;
    }

    /**
     * JSONObject whose getters return defaults instead of throwing, so mapping code can read
     * optional fields directly. A missing or null key gives null for strings, objects, arrays and
     * dates, 0 for numbers and false for booleans.
     */
    public static class MappableJsonObject extends JSONObject {

        /**
         * Copies every name of a plain JSONObject into a MappableJsonObject so nested objects get
         * the same lenient getters. An object with no keys gives an empty one, and a JSONException
         * gives null.
         */
        private static MappableJsonObject createMappableJsonObject(JSONObject jsonObject) {
            try {
                JSONArray names = jsonObject.names();

                if (names == null) {
                    return new MappableJsonObject();
                }

                List<String> list = new ArrayList<>();

                for (int i = 0; i < names.length(); i++) {
                    list.add(names.getString(i));
                }

                return new MappableJsonObject(jsonObject, list.toArray(new String[list.size()]));
            } catch (JSONException e) {
                return null;
            }
        }

        private MappableJsonObject(JSONObject object, String[] names) throws JSONException {
            super(object, names);
        }

        private MappableJsonObject(String json) throws JSONException {
            super(json);
        }

        private MappableJsonObject() {
        }

        /**
         * Null for a missing or JSON null value, and an empty string if the read throws.
         */
        @Override
        public String getString(String key) {
            try {
                return isNull(key) ? null : super.getString(key);
            } catch (JSONException e) {
                return "";
            }
        }

        @Override
        public int getInt(String key) {
            try {
                return super.getInt(key);
            } catch (JSONException e) {
                return 0;
            }
        }

        public float getFloat(String key) {
            try {
                return (float)super.getDouble(key);
            } catch (JSONException e) {
                return 0;
            }
        }

        @Override
        public boolean getBoolean(String key) {
            try {
                return super.getBoolean(key);
            } catch (JSONException e) {
                return false;
            }
        }

        /**
         * Null when the value is missing, null or not an object; a found object is rewrapped so it
         * stays lenient.
         */
        @Override
        public MappableJsonObject getJSONObject(String key) {
            try {
                return isNull(key) ? null : createMappableJsonObject(super.getJSONObject(key));
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Null when missing or null, but an empty array when the value is not an array.
         */
        @Override
        public JSONArray getJSONArray(String key) {
            try {
                return isNull(key) ? null : super.getJSONArray(key);
            } catch (JSONException e) {
                return new JSONArray();
            }
        }

        /**
         * Parses a timestamp with a zone offset in the default locale and gives null for a missing
         * key; unlike the other getters, it throws a RuntimeException on unparseable text.
         */
        public Date getDate(String key) {
            String text = getString(key);

            if (text == null) {
                return null;
            }

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());

            try {
                return format.parse(text);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }

        <T extends Entity> T convertToEntity(Class<T> type) {
            // Looks up the cache by the object's id, which is 0 when absent, so id-less objects
            // share id 0. It maps that cached instance again, or creates a new one with the no-arg
            // constructor. Mapping runs before caching so that addToCache sees the id. Returns
            // null if the class cannot be instantiated.
            try {
                T ret;

                int id = getInt("id");
                boolean add = false;
                ret = getFromCache(type, id);

                if (ret == null) {
                    ret = type.newInstance();
                    add = true;
                }

                ret.mapping(this);

                if (add) {
                    addToCache(ret);
                }

                return ret;
            } catch (IllegalAccessException | InstantiationException e) {
                return null;
            }
        }

        /**
         * Null when the key is missing, null or not an object, or when the class cannot be
         * instantiated.
         */
        public <T extends Entity> T getEntity(String key, Class<T> type) {
            MappableJsonObject o = getJSONObject(key);

            return o != null ? o.convertToEntity(type) : null;
        }

        /**
         * A missing key gives an empty list. Elements that are not objects or fail to convert are
         * skipped, so the list can be shorter than the array.
         */
        public <T extends Entity> List<T> getEntities(String key, Class<T> type) {
            JSONArray array = getJSONArray(key);
            List<T> list = new ArrayList<>();

            if (array == null) {
                array = new JSONArray();
            }

            for (int i = 0; i < array.length(); i++) {
                MappableJsonObject object = null;

                try {
                    object = createMappableJsonObject(array.getJSONObject(i));
                } catch (JSONException e) {}

                if (object != null) {
                    T entity = object.convertToEntity(type);

                    if (entity != null) {
                        list.add(entity);
                    }
                }
            }

            return list;
        }

        /**
         * Each element as read by JSONArray.getString; elements it rejects are skipped, and a
         * missing key gives an empty list.
         */
        public List<String> getStrings(String key) {
            JSONArray array = getJSONArray(key);
            List<String> list = new ArrayList<>();

            if (array == null) {
                array = new JSONArray();
            }

            for (int i = 0; i < array.length(); i++) {
                try {
                    list.add(array.getString(i));
                } catch (JSONException e) {}
            }

            return list;
        }
    }
}
