package cn.torromex.appscomm.pedometer.util;

/**
 * Country picker: names per language and their codes, in the same order (values[i] belongs to
 * each table's entry i).
 */
class LabelTables {

    static String[] values = {"CN", "EG", "FR", "DE", "KR", "GB", "US"};
    static String[] defaultLabels = {"China", "Egypt", "France", "Germany", "South Korea", "United Kingdom", "United States"};
    static String[] frenchLabels = {"Chine", "Égypte", "France", "Allemagne", "Corée du Sud", "Royaume-Uni", "États-Unis"};
    static String[] koreanLabels = {"중국", "이집트", "프랑스", "독일", "대한민국", "영국", "미국"};
    static String[] chineseLabels = {"中国", "埃及", "法国", "德国", "韩国", "英国", "美国"};
}
