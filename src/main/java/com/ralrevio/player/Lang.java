/*
 * Gives UI text for the app in one of twelve languages, with the translations kept in code instead
 * of resource files. A static block fills rows, mapping each language code to an array of
 * translations. init reads the saved language choice into code, get maps a key to its translation
 * for that code, and rtl and extra let callers choose layout direction or Arabic-only text. All of
 * this state is static and shared, so a change to code affects every later get call.
 */
package com.ralrevio.player;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Lang {
    /**
     * Shared current language and the row that get reads from. It must stay a key present in rows:
     * if it is set directly to any other value, rows.get(code) in get returns null and the array
     * access throws NullPointerException.
     */
    public static String code = "ar";
    // Translations per language code, in the same order as keys
    static final Map<String, String[]> rows = new LinkedHashMap<>();
    /**
     * A key's position in this array is the index of its translation in every row, so
     * get("search") with code "en" finds index 12 and returns "Search…". The pipe is escaped
     * because String.split takes a regular expression, in which a bare | would split between every
     * character.
     */
    static final String[] keys = ("login|server|username|password|connect|remember|source|live|movie|series|sports|favorites|search|categories|all|home|settings|language|color|logout|retry|back|audio|subtitles|play|fit|fill|close|cancel|save|loading|empty|website|whatsapp|snapchat|help|refresh|file|link|next|previous|ready|developer|welcome|enter|library|clear|off|yes|fullscreen").split("\\|");
    /**
     * Parallel with names: names[i] is the display name of the language whose code is codes[i];
     * the order differs from the insertion order of rows.
     */
    public static final String[] codes = {"ar","en","fr","es","de","tr","ru","zh","hi","ur","fa","id"};
    public static final String[] names = {"العربية","English","Français","Español","Deutsch","Türkçe","Русский","中文","हिन्दी","اردو","فارسی","Bahasa Indonesia"};
    static {
        // Each row must have exactly as many pipe-separated entries as keys, in the same order; a
        // missing entry shifts every later translation onto the wrong key, and a row that is too
        // short makes get throw for its last keys. String.split also drops trailing empty entries,
        // so a row whose last translation is left empty comes out one element shorter.
        rows.put("en", "Sign in|Server URL|Username|Password|Connect|Remember account|Add source|Live TV|Movies|Series|Sports|Favorites|Search…|Categories|All categories|Home|Settings|Language|Color|Sign out|Retry|Back|Audio|Subtitles|Play / Pause|Fit|Fill|Close|Cancel|Save|Loading…|No results|Website|WhatsApp|Snapchat|Help|Refresh|M3U file|M3U URL|Next|Previous|Ready|Developed by Example Dev|Your world of entertainment|Enter your subscription to continue|Library|Clear favorites|Off|Yes|Full screen".split("\\|"));
        rows.put("ar", "تسجيل الدخول|عنوان السيرفر|اسم المستخدم|كلمة المرور|دخول|حفظ الحساب|إضافة مصدر|البث المباشر|الأفلام|المسلسلات|الرياضة والمباريات|المفضلة|ابحث…|التصنيفات|كل التصنيفات|الرئيسية|الإعدادات|اللغة|اللون|تسجيل الخروج|إعادة المحاولة|رجوع|الصوت|الترجمة|تشغيل / إيقاف|احتواء|ملء الشاشة|إغلاق|إلغاء|حفظ|جار\u064d التحميل…|لا توجد نتائج|الموقع|واتساب|سناب شات|المساعدة|تحديث|ملف M3U|رابط M3U|التالي|السابق|جاهز|برمجة Example Dev|عالمك من الترفيه|أدخل اشتراكك لبدء المشاهدة|المكتبة|مسح المفضلة|إيقاف|نعم|شاشة كاملة".split("\\|"));
        rows.put("fr", "Connexion|URL du serveur|Utilisateur|Mot de passe|Connexion|Mémoriser le compte|Ajouter une source|TV en direct|Films|Séries|Sport|Favoris|Rechercher…|Catégories|Toutes les catégories|Accueil|Paramètres|Langue|Couleur|Déconnexion|Réessayer|Retour|Audio|Sous-titres|Lecture / Pause|Ajuster|Remplir|Fermer|Annuler|Enregistrer|Chargement…|Aucun résultat|Site web|WhatsApp|Snapchat|Aide|Actualiser|Fichier M3U|URL M3U|Suivant|Précédent|Prêt|Développé par Example Dev|Votre monde de divertissement|Saisissez votre abonnement|Bibliothèque|Effacer les favoris|Désactivé|Oui|Plein écran".split("\\|"));
        rows.put("es", "Iniciar sesión|URL del servidor|Usuario|Contraseña|Conectar|Recordar cuenta|Añadir fuente|TV en vivo|Películas|Series|Deportes|Favoritos|Buscar…|Categorías|Todas las categorías|Inicio|Ajustes|Idioma|Color|Cerrar sesión|Reintentar|Volver|Audio|Subtítulos|Reproducir / Pausa|Ajustar|Rellenar|Cerrar|Cancelar|Guardar|Cargando…|Sin resultados|Sitio web|WhatsApp|Snapchat|Ayuda|Actualizar|Archivo M3U|URL M3U|Siguiente|Anterior|Listo|Desarrollado por Example Dev|Tu mundo de entretenimiento|Introduce tu suscripción|Biblioteca|Borrar favoritos|Desactivado|Sí|Pantalla completa".split("\\|"));
        rows.put("de", "Anmelden|Server-URL|Benutzername|Passwort|Verbinden|Konto merken|Quelle hinzufügen|Live-TV|Filme|Serien|Sport|Favoriten|Suchen…|Kategorien|Alle Kategorien|Start|Einstellungen|Sprache|Farbe|Abmelden|Erneut versuchen|Zurück|Audio|Untertitel|Wiedergabe / Pause|Einpassen|Ausfüllen|Schließen|Abbrechen|Speichern|Laden…|Keine Ergebnisse|Webseite|WhatsApp|Snapchat|Hilfe|Aktualisieren|M3U-Datei|M3U-URL|Weiter|Zurück|Bereit|Entwickelt von Example Dev|Deine Unterhaltungswelt|Abonnement eingeben|Bibliothek|Favoriten löschen|Aus|Ja|Vollbild".split("\\|"));
        rows.put("tr", "Giriş|Sunucu adresi|Kullanıcı adı|Şifre|Bağlan|Hesabı hatırla|Kaynak ekle|Canlı TV|Filmler|Diziler|Spor|Favoriler|Ara…|Kategoriler|Tüm kategoriler|Ana sayfa|Ayarlar|Dil|Renk|Çıkış|Tekrar dene|Geri|Ses|Altyazılar|Oynat / Duraklat|Sığdır|Doldur|Kapat|İptal|Kaydet|Yükleniyor…|Sonuç yok|Web sitesi|WhatsApp|Snapchat|Yardım|Yenile|M3U dosyası|M3U adresi|Sonraki|Önceki|Hazır|Example Dev tarafından geliştirildi|Eğlence dünyanız|Aboneliğinizi girin|Kitaplık|Favorileri temizle|Kapalı|Evet|Tam ekran".split("\\|"));
        rows.put("ru", "Вход|Адрес сервера|Имя пользователя|Пароль|Подключить|Запомнить аккаунт|Добавить источник|Прямой эфир|Фильмы|Сериалы|Спорт|Избранное|Поиск…|Категории|Все категории|Главная|Настройки|Язык|Цвет|Выйти|Повторить|Назад|Звук|Субтитры|Пуск / Пауза|Вписать|Заполнить|Закрыть|Отмена|Сохранить|Загрузка…|Нет результатов|Сайт|WhatsApp|Snapchat|Помощь|Обновить|Файл M3U|Ссылка M3U|Далее|Назад|Готово|Разработано Example Dev|Ваш мир развлечений|Введите данные подписки|Медиатека|Очистить избранное|Выкл.|Да|Полный экран".split("\\|"));
        rows.put("zh", "登录|服务器地址|用户名|密码|连接|记住账号|添加来源|直播|电影|剧集|体育|收藏|搜索…|分类|所有分类|首页|设置|语言|颜色|退出登录|重试|返回|音轨|字幕|播放 / 暂停|适应|填充|关闭|取消|保存|正在加载…|无结果|网站|WhatsApp|Snapchat|帮助|刷新|M3U 文件|M3U 链接|下一项|上一项|就绪|由 Example Dev 开发|你的娱乐世界|请输入订阅信息|媒体库|清空收藏|关闭|是|全屏".split("\\|"));
        rows.put("hi", "लॉग इन|सर्वर URL|यूज़रनेम|पासवर्ड|कनेक्ट करें|खाता याद रखें|स्रोत जोड़ें|लाइव टीवी|फ़िल्में|सीरीज़|खेल|पसंदीदा|खोजें…|श्रेणियाँ|सभी श्रेणियाँ|होम|सेटिंग्स|भाषा|रंग|लॉग आउट|फिर कोशिश करें|वापस|ऑडियो|सबटाइटल|चलाएँ / रोकें|फ़िट|भरें|बंद करें|रद्द करें|सहेजें|लोड हो रहा है…|कोई परिणाम नहीं|वेबसाइट|WhatsApp|Snapchat|मदद|रिफ्रेश|M3U फ़ाइल|M3U URL|अगला|पिछला|तैयार|Example Dev द्वारा विकसित|आपकी मनोरंजन की दुनिया|अपनी सदस्यता दर्ज करें|लाइब्रेरी|पसंदीदा साफ़ करें|बंद|हाँ|पूर्ण स्क्रीन".split("\\|"));
        rows.put("ur", "لاگ ان|سرور کا پتہ|صارف نام|پاس ورڈ|منسلک کریں|اکاؤنٹ یاد رکھیں|ذریعہ شامل کریں|براہ راست ٹی وی|فلمیں|سیریز|کھیل|پسندیدہ|تلاش…|زمرے|تمام زمرے|ہوم|ترتیبات|زبان|رنگ|لاگ آؤٹ|دوبارہ کوشش|واپس|آڈیو|سب ٹائٹلز|چلائیں / روکیں|فٹ|بھر دیں|بند کریں|منسوخ|محفوظ کریں|لوڈ ہو رہا ہے…|کوئی نتیجہ نہیں|ویب سائٹ|WhatsApp|Snapchat|مدد|تازہ کریں|M3U فائل|M3U لنک|اگلا|پچھلا|تیار|Example Dev کی تخلیق|آپ کی تفریح کی دنیا|اپنی سبسکرپشن درج کریں|لائبریری|پسندیدہ صاف کریں|بند|ہاں|مکمل اسکرین".split("\\|"));
        rows.put("fa", "ورود|نشانی سرور|نام کاربری|رمز عبور|اتصال|ذخیره حساب|افزودن منبع|تلویزیون زنده|فیلم‌ها|سریال‌ها|ورزش|علاقه‌مندی‌ها|جستجو…|دسته‌ها|همه دسته‌ها|خانه|تنظیمات|زبان|رنگ|خروج|تلاش مجدد|بازگشت|صدا|زیرنویس|پخش / مکث|جا دادن|پر کردن|بستن|لغو|ذخیره|در حال بارگیری…|بدون نتیجه|وب‌سایت|WhatsApp|Snapchat|راهنما|تازه‌سازی|فایل M3U|پیوند M3U|بعدی|قبلی|آماده|توسعه توسط Example Dev|دنیای سرگرمی شما|اشتراک خود را وارد کنید|کتابخانه|پاک کردن علاقه‌مندی‌ها|خاموش|بله|تمام صفحه".split("\\|"));
        rows.put("id", "Masuk|URL server|Nama pengguna|Kata sandi|Hubungkan|Ingat akun|Tambah sumber|TV langsung|Film|Serial|Olahraga|Favorit|Cari…|Kategori|Semua kategori|Beranda|Pengaturan|Bahasa|Warna|Keluar|Coba lagi|Kembali|Audio|Subtitle|Putar / Jeda|Sesuaikan|Isi layar|Tutup|Batal|Simpan|Memuat…|Tidak ada hasil|Situs web|WhatsApp|Snapchat|Bantuan|Segarkan|Berkas M3U|URL M3U|Berikutnya|Sebelumnya|Siap|Dikembangkan oleh Example Dev|Dunia hiburan Anda|Masukkan langganan Anda|Pustaka|Hapus favorit|Nonaktif|Ya|Layar penuh".split("\\|"));
    }
    /**
     * Call this before the first get, since until then code holds its initial "ar" regardless of
     * what the user saved.
     */
    public static void init(Context ctx) {
        // Reads the "language" entry from the private "preferences" store, using "ar" when nothing
        // has been saved yet.
        String saved = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("language", "ar");
        // A saved value with no row, such as a code removed from rows, falls back to "ar", so get
        // never looks up a missing language after init.
        code = rows.containsKey(saved) ? saved : "ar";
    }
    // Unknown keys are returned unchanged
    public static String get(String key) {
        // Linear scan over all keys, comparing with equals, so a null key throws
        // NullPointerException. A key that matches nothing falls through to return the key itself,
        // which puts it on screen as raw text rather than failing.
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(key)) return rows.get(code)[i];
        return key;
    }
    /**
     * Only Arabic, Urdu and Persian are treated as right-to-left; a new right-to-left language
     * added to rows also has to be added here.
     */
    public static boolean rtl() { return code.equals("ar") || code.equals("ur") || code.equals("fa"); }
    /**
     * Chooses the first argument only when the language is exactly "ar"; Urdu, Persian and every
     * other language get the second, so this does not follow rtl().
     */
    public static String extra(String arabic, String other) { return code.equals("ar") ? arabic : other; }
}
