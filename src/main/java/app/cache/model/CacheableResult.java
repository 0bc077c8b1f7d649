package app.cache.model;

import com.fasterxml.jackson.annotation.r_2;
import com.fasterxml.jackson.annotation.z_2;
import com.google.gson.annotations.SerializedName;

public abstract class CacheableResult {

    /**
     * The flag starts false on every new instance. transient leaves it out of Java serialization.
     */
    @r_2
    @z_2("fromCache")
    @SerializedName("fromCache")
    private transient boolean fromCache;

    public final boolean isFromCache() {
        return this.fromCache;
    }

    public final void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }
}
