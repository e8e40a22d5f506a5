/*
 * Orders label strings for the sorted label map, comparing them with String.compareTo. When the
 * live locale language is "fr", a leading "É" is first folded to "E" and a leading "Î" to "IA".
 */
package cn.torromex.appscomm.pedometer.util;

import java.util.Comparator;

final class AccentInsensitiveComparator implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        // Both arguments must be non-null Strings: the cast throws ClassCastException otherwise.
        return compareAccentFolded((String) obj1, (String) obj2);
    }

    public int compareAccentFolded(String str1, String str2) {
        if (DeviceSettings.getLanguage().equals("fr")) {
            str1 = DeviceSettings.replacePrefix(str1, "É", "E");
            str2 = DeviceSettings.replacePrefix(str2, "É", "E");
            str1 = DeviceSettings.replacePrefix(str1, "Î", "IA");
            str2 = DeviceSettings.replacePrefix(str2, "Î", "IA");
        }
        return str1.compareTo(str2);
    }

}
