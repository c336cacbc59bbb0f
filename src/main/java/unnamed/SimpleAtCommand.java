package unnamed;

import com.dornelia.utils.LanguageAbstract;

/**
 * Adds nothing to LanguageAbstract. It only provides a final concrete type.
 */
public final class SimpleAtCommand extends LanguageAbstract {
}
