package torvitra.model;

/**
 * TIME[i] is the preset list of i + 1 daily dose times ("HH:mm", ascending) offered when choosing
 * how many times a day a medicine is taken.
 */
public class TorviTraModel {
    public static String[][] TIME = {
            {"08:00"},
            {"08:00", "18:00"},
            {"08:00", "12:00", "18:00"},
            {"08:00", "12:00", "16:00", "20:00"}
    };
}
