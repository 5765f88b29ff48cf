/*
 * Registers an empty application Glide module through @GlideModule, leaving Glide's default
 * configuration in place.
 */
package pelnerel.busstop.utilities;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MyGlideModule extends AppGlideModule {

}
