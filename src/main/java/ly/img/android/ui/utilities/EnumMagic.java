/*
 * Looks up an enum constant by its exact name.
 */
package ly.img.android.ui.utilities;

public class EnumMagic {
    /**
     * @return the constant of that name in the enum, or null if it has none
     */
    @SuppressWarnings("unchecked")
    public static <T extends Enum> T convertTo(Class<? extends Enum> enumClass, String name) {
        // Linear, case-sensitive search; a null or unknown name returns null instead of throwing.
        for (Enum constant : enumClass.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return (T) constant;
            }
        }
        return null;
    }
}
