package support.text.format.builder;

public class StringBuilders {

    public static StringBuilder of(String start) {
        return new StringBuilder(start);
    }
}
