// Stand-in for androidx.mediarouter's MediaRouteSelector: mediarouter is not served by the registry. It selects every route.
package androidx.mediarouter.media;

public final class MediaRouteSelector {
    private MediaRouteSelector() {
    }

    public static final class Builder {
        public MediaRouteSelector build() {
            return new MediaRouteSelector();
        }
    }
}
