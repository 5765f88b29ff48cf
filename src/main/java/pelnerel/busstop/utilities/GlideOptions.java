package pelnerel.busstop.utilities;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options type, the one class of Glide's generated API that is not checked in
 * (GlideRequests keeps its default options of this type). Written by hand so that the annotation
 * processor, which would generate GlideRequest and GlideRequests again, stays off.
 */
public final class GlideOptions extends RequestOptions {
}
