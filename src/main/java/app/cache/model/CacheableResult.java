/*
 * Abstract base giving every subclass a per-instance flag for whether a result came from cache,
 * read and written only through final accessors.
 */
package app.cache.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public abstract class CacheableResult {

    @JsonIgnore
    @JsonProperty("fromCache")
    @SerializedName("fromCache")
    private transient boolean fromCache;

    public final boolean isFromCache() {
        return this.fromCache;
    }

    public final void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }
}
