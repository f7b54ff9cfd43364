package com.example.mapuca;

/**
 * ============================================================================
 *  TABLA POR TABLA (RESUMEN):
 *  -----------------------------------------------------------------------------
 *  1) anim
 *     - Contiene recursos de animación (XML en res/anim/...).
 *
 *  2) color
 *     - Aquí viven todos los colores definidos en res/values/colors.xml.
 *     - Incluye:
 *         * Colores de Material (purple_200, purple_500, teal_200, etc.)
 *         * Colores base (white, black, red)
 *         * Colores propios de Mapuca (primary, secondary, accent, light, etc.).
 *
 *  3) dimen
 *     - Dimensiones reutilizables: medidas en dp/sp (ej. tamaños de iconos).
 *
 *  4) drawable
 *     - Contiene las imágenes e iconos del proyecto:
 *         * ic_launcher, logos, íconos de marcador (pins), mapas base, etc.
 *     - Van desde ubication / gps_48 / compass_36 hasta los
 *       íconos específicos de puntos de interés (i100, i187, img1, img2, ...).
 *
 *  5) font
 *     - Fuentes personalizadas añadidas en res/font/ (por ejemplo "comfortaa").
 *
 *  6) id
 *     - Aquí están los IDs de vistas declarados en los XML/layout:
 *         * Botones (backButton, gpsButton, compassButton, infoButton...)
 *         * Campos de texto (editTextEmail, editActivation, pointName...)
 *         * Vistas contenedoras (map, viewPager, loadingLayout, alertModal...)
 *     - Esta tabla es la que se usa desde el código con findViewById.
 *
 *  7) layout
 *     - Layouts XML en res/layout/:
 *         * activity_main, activity_activation, activity_registration,
 *           activity_map, activity_info, activity_load, activity_alert_message,
 *           activity_error.
 *     - Incluye también layouts de items como image_item.
 *
 *  8) mipmap
 *     - Iconos de lanzamiento de la app:
 *         * ic_launcher
 *         * ic_launcher_adaptive_back
 *         * ic_launcher_adaptive_fore
 *
 *  9) raw
 *     - Recursos "crudos" (no XML): "in" y "out".
 *
 * 10) string
 *     - Cadenas de texto centralizadas (res/values/strings.xml), como app_name.
 *
 * 11) style
 *     - Estilos y temas definidos en res/values/themes.xml o styles.xml:
 *         * Theme.Mapuca.
 *
 * 12) xml
 *     - Archivos XML especiales (no layouts):
 *         * network_security_config
 *         * backup_rules
 *         * data_extraction_rules
 *
 * ---------------------------------------------------------------------------
 * IMPORTANTE:
 * - Esta clase se genera automáticamente a partir de los recursos.
 * ===========================================================================
 */
public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int fade_in = 0x7f010018;
        public static int fade_in_out = 0x7f010019;
    }

    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int black = 0x7f050022;
        public static int blackTransparent = 0x7f050023;
        public static int colorAccent = 0x7f05002e;
        public static int colorPrimary = 0x7f05002f;
        public static int colorPrimaryDark = 0x7f050030;
        public static int light = 0x7f050046;
        public static int primary = 0x7f050055;
        public static int purple_200 = 0x7f05005e;
        public static int purple_500 = 0x7f05005f;
        public static int purple_700 = 0x7f050060;
        public static int red = 0x7f050061;
        public static int secondary = 0x7f050064;
        public static int teal_200 = 0x7f05006f;
        public static int teal_700 = 0x7f050070;
        public static int white = 0x7f050075;
        public static int whiteTransparent = 0x7f050076;
    }

    public static final class dimen {
        private dimen() {}
        public static int icon_size = 0x7f060064;
    }

    public static final class drawable {
        private drawable() {}
        public static int arqueologico_64 = 0x7f070050;
        public static int arqueologico_78 = 0x7f070051;
        public static int arquitectonico_64 = 0x7f070052;
        public static int arquitectonico_78 = 0x7f070053;
        public static int circle_green = 0x7f07005f;
        public static int circle_red = 0x7f070060;
        public static int compass_36 = 0x7f070074;
        public static int compass_arrow = 0x7f070075;
        public static int etnologico_64 = 0x7f070076;
        public static int etnologico_78 = 0x7f070077;
        public static int gps_48 = 0x7f07007a;
        public static int hosteleria_64 = 0x7f07007b;
        public static int hosteleria_78 = 0x7f07007c;
        public static int i100 = 0x7f07007d;
        public static int i101 = 0x7f07007e;
        public static int i102 = 0x7f07007f;
        public static int i103 = 0x7f070080;
        public static int i104 = 0x7f070081;
        public static int i105 = 0x7f070082;
        public static int i106 = 0x7f070083;
        public static int i108 = 0x7f070084;
        public static int i109 = 0x7f070085;
        public static int i110 = 0x7f070086;
        public static int i111 = 0x7f070087;
        public static int i112 = 0x7f070088;
        public static int i114 = 0x7f070089;
        public static int i187 = 0x7f07008a;
        public static int i199 = 0x7f07008b;
        public static int i256 = 0x7f07008c;
        public static int i262 = 0x7f07008d;
        public static int i472 = 0x7f07008e;
        public static int i517 = 0x7f07008f;
        public static int i521 = 0x7f070090;
        public static int i581 = 0x7f070091;
        public static int i583 = 0x7f070092;
        public static int i584 = 0x7f070093;
        public static int i696 = 0x7f070094;
        public static int i706 = 0x7f070095;
        public static int i707 = 0x7f070096;
        public static int i708 = 0x7f070097;
        public static int i712 = 0x7f070098;
        public static int i713 = 0x7f070099;
        public static int i73 = 0x7f07009a;
        public static int i74 = 0x7f07009b;
        public static int i75 = 0x7f07009c;
        public static int i93 = 0x7f07009d;
        public static int i96 = 0x7f07009e;
        public static int i97 = 0x7f07009f;
        public static int i98 = 0x7f0700a0;
        public static int ic_launcher = 0x7f0700a7;
        public static int ic_launcher_background = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int icon_legend = 0x7f0700ae;
        public static int img1 = 0x7f0700af;
        public static int img10 = 0x7f0700b0;
        public static int img11 = 0x7f0700b1;
        public static int img12 = 0x7f0700b2;
        public static int img13 = 0x7f0700b3;
        public static int img14 = 0x7f0700b4;
        public static int img15 = 0x7f0700b5;
        public static int img16 = 0x7f0700b6;
        public static int img17 = 0x7f0700b7;
        public static int img18 = 0x7f0700b8;
        public static int img19 = 0x7f0700b9;
        public static int img2 = 0x7f0700ba;
        public static int img20 = 0x7f0700bb;
        public static int img21 = 0x7f0700bc;
        public static int img22 = 0x7f0700bd;
        public static int img23 = 0x7f0700be;
        public static int img24 = 0x7f0700bf;
        public static int img25 = 0x7f0700c0;
        public static int img3 = 0x7f0700c1;
        public static int img4 = 0x7f0700c2;
        public static int img5 = 0x7f0700c3;
        public static int img6 = 0x7f0700c4;
        public static int img7 = 0x7f0700c5;
        public static int img8 = 0x7f0700c6;
        public static int img9 = 0x7f0700c7;
        public static int legend = 0x7f0700c8;
        public static int leyenda = 0x7f0700c9;
        public static int logo = 0x7f0700ca;
        public static int logo_medium = 0x7f0700cb;
        public static int logo_medium_transparent = 0x7f0700cc;
        public static int logo_small = 0x7f0700cd;
        public static int logo_small_transparent = 0x7f0700ce;
        public static int map = 0x7f0700cf;
        public static int map_36 = 0x7f0700d0;
        public static int north = 0x7f0700d7;
        public static int obra_hidraulica_64 = 0x7f0700e5;
        public static int obra_hidraulica_78 = 0x7f0700e6;
        public static int patrimonio_cultural_64 = 0x7f0700eb;
        public static int patrimonio_cultural_78 = 0x7f0700ec;
        public static int patrimonio_natural_64 = 0x7f0700ed;
        public static int patrimonio_natural_78 = 0x7f0700ee;
        public static int pin = 0x7f0700f0;
        public static int pin_close = 0x7f0700f1;
        public static int pin_close_36 = 0x7f0700f2;
        public static int portada = 0x7f0700f3;
        public static int toponimo_64 = 0x7f0700fb;
        public static int toponimo_78 = 0x7f0700fc;
        public static int transparent = 0x7f0700fd;
        public static int ubication = 0x7f0700ff;
    }

    public static final class font {
        private font() {}
        public static int comfortaa = 0x7f080000;
    }

    public static final class id {
        private id() {}
        public static int acceptButton = 0x7f09000b;
        public static int alertModal = 0x7f090046;
        public static int alertTitle = 0x7f090047;
        public static int backButton = 0x7f090056;
        public static int backgroundImageView = 0x7f090057;
        public static int buttonActivation = 0x7f090068;
        public static int buttonIntroduction = 0x7f090069;
        public static int buttonRegister = 0x7f09006b;
        public static int closeButton = 0x7f090078;
        public static int closePointHistory = 0x7f090079;
        public static int closePointInformation = 0x7f09007a;
        public static int compassButton = 0x7f09007d;
        public static int compassIcon = 0x7f09007e;
        public static int compassNeedle = 0x7f09007f;
        public static int editActivation = 0x7f0900a4;
        public static int editTextEmail = 0x7f0900a5;
        public static int formTitle = 0x7f0900ad;
        public static int goToActivationCode = 0x7f0900b0;
        public static int goToRegistration = 0x7f0900b1;
        public static int gpsButton = 0x7f0900b3;
        public static int imageView = 0x7f0900c6;
        public static int infoButton = 0x7f0900ca;
        public static int infoFrame = 0x7f0900cb;
        public static int infoMessage1 = 0x7f0900cc;
        public static int infoMessage2 = 0x7f0900cd;
        public static int infoTitle = 0x7f0900ce;
        public static int legend_image = 0x7f0900d9;
        public static int loadingLayout = 0x7f0900e0;
        public static int logoImageView = 0x7f0900e1;
        public static int map = 0x7f0900e2;
        public static int mapIcon = 0x7f0900e3;
        public static int morePointHistory = 0x7f0900e8;
        public static int morePointInformation = 0x7f0900e9;
        public static int pinCloseButton = 0x7f090101;
        public static int pinIcon = 0x7f090102;
        public static int pointCharacter = 0x7f090103;
        public static int pointDescription = 0x7f090104;
        public static int pointHistory = 0x7f090105;
        public static int pointImage = 0x7f090106;
        public static int pointImageHistory = 0x7f090107;
        public static int pointInformation = 0x7f090108;
        public static int pointName = 0x7f090109;
        public static int pointNameHistory = 0x7f09010a;
        public static int pointTextHistory = 0x7f09010b;
        public static int progressBar = 0x7f09010f;
        public static int toggleLegendButton = 0x7f09015f;
        public static int viewPager = 0x7f09016a;
        public static int zoomControls = 0x7f09017b;
        public static int zoomInButton = 0x7f09017c;
        public static int zoomOutButton = 0x7f09017d;
    }

    public static final class layout {
        private layout() {}
        public static int activity_activation = 0x7f0c001c;
        public static int activity_alert_message = 0x7f0c001d;
        public static int activity_error = 0x7f0c001e;
        public static int activity_info = 0x7f0c001f;
        public static int activity_load = 0x7f0c0020;
        public static int activity_main = 0x7f0c0021;
        public static int activity_map = 0x7f0c0022;
        public static int activity_registration = 0x7f0c0023;
        public static int image_item = 0x7f0c0026;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_adaptive_back = 0x7f0d0001;
        public static int ic_launcher_adaptive_fore = 0x7f0d0002;
    }

    public static final class raw {
        private raw() {}
        public static int in = 0x7f0e0000;
        public static int out = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_Mapuca = 0x7f10010d;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int network_security_config = 0x7f120002;
    }
}
