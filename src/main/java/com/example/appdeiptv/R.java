package com.example.appdeiptv;

public final class R {
    private R(){}
    public static final class drawable{
        private drawable(){}
        //Definimos las Referencias a los recursos drawable que hemos usado

        public static int cerrar = 0x7f07005a;
        public static int ic_launcher_background = 0x7f070061;
        public static int ic_launcher_foreground = 0x7f070062;
        public static int boton_actualizar = 0x7f070051;
        public static int banner_mitv = 0x7f070050;


    }

    public static final class string{
        private string(){}
        public static int app_name = 0x7f0d001e;
    }
    public static final class color {
        private color(){}
        //definimos la referencias de los recursos color

        public  static  int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050036;
        public static int purple_200 = 0x7f05004d;
        public static int purple_500 = 0x7f05004e;
        public static int purple_700 = 0x7f05004f;
        public static int teal_200 = 0x7f05005c;
        public static int teal_700 = 0x7f05005d;
        public static int white = 0x7f050062;

    }

    public static final class xml{
        private xml(){}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;


    }

    public static final class mipmap{
        private mipmap(){}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_monochrome = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;


    }

    public static final class style {
        private style(){}
        public static int Theme_Appdeiptv = 0x7f0e010e;

    }
}
