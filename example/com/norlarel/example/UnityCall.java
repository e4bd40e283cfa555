/*
 * Runs one line shaped like a C# AndroidJavaClass or AndroidJavaObject call by reflection. call
 * matches the line, loads the class from the plugin package or by its full name, and builds an
 * instance with the no-argument constructor when the line starts with new. It then tries each
 * public method with the right name, arity and static-ness until value converts every argument
 * that split cut at top-level commas.
 */
package com.norlarel.example;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One call as Unity's C# scripts make it through AndroidJavaClass (a static method) or
 * AndroidJavaObject (`new Class().method(…)`): `activity` is UnityPlayer.currentActivity, then
 * quoted strings, numbers, true/false, null and `{Key=value, …}` for a java.util.HashMap.
 */
final class UnityCall {
    /**
     * Lets callers tell a void method from a null result.
     */
    static final Object VOID = new Object();
    /**
     * In new AndroidUtile().openBrowser(activity, "x") the groups are "new ", AndroidUtile, (),
     * openBrowser and the raw text activity, "x".
     */
    private static final Pattern CALL = Pattern.compile("(new\\s+)?([\\w.$]+?)(\\(\\))?\\.(\\w+)\\((.*)\\)");

    static Object call(String line, Object activity) throws Exception {
        Matcher m = CALL.matcher(line);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a call: " + line);
        }
        Class<?> cls;
        try {
            cls = Class.forName("com.norlarel.unityplugin." + m.group(2));
        } catch (ClassNotFoundException e) {
            cls = Class.forName(m.group(2));
        }
        Object target = m.group(1) != null ? cls.getConstructor().newInstance() : null;
        List<String> args = split(m.group(5));
        // getMethods has no fixed order, so among same-arity overloads that all accept the
        // arguments, which one runs is not fixed.
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(m.group(4)) || method.getParameterCount() != args.size()
                    || (target == null) != Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = value(args.get(i), method.getParameterTypes()[i], activity);
                }
            } catch (IllegalArgumentException e) {
                continue;
            }
            Object result = method.invoke(target, values);
            return method.getReturnType() == void.class ? VOID : result;
        }
        throw new NoSuchMethodException(cls.getName() + "." + m.group(4) + " with " + args.size() + " arguments");
    }

    /**
     * Each form only matches a fitting type: boxed parameters such as Integer accept only null,
     * and braces fit any type a HashMap can be assigned to, Object included. A non-matching form
     * throws IllegalArgumentException, which call treats as a mismatch.
     */
    private static Object value(String text, Class<?> type, Object activity) {
        if (text.equals("activity") && type.isInstance(activity)) {
            return activity;
        }
        if (text.equals("null") && !type.isPrimitive()) {
            return null;
        }
        if (text.startsWith("\"") && text.endsWith("\"") && type == String.class) {
            return text.substring(1, text.length() - 1);
        }
        if (text.startsWith("{") && type.isAssignableFrom(HashMap.class)) {
            // Values are unquoted but stay strings: {Name="a", Delay=5} maps Name to a and Delay
            // to "5". An entry without '=' throws StringIndexOutOfBoundsException, which is not
            // treated as a mismatch.
            HashMap<String, String> map = new HashMap<>();
            for (String entry : split(text.substring(1, text.length() - 1))) {
                int eq = entry.indexOf('=');
                map.put(entry.substring(0, eq).trim(), unquote(entry.substring(eq + 1).trim()));
            }
            return map;
        }
        try {
            if (type == int.class) return Integer.parseInt(text);
            if (type == long.class) return Long.parseLong(text);
            if (type == float.class) return Float.parseFloat(text);
            if (type == double.class) return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(text);
        }
        if (type == boolean.class && (text.equals("true") || text.equals("false"))) {
            return Boolean.parseBoolean(text);
        }
        throw new IllegalArgumentException(text);
    }

    private static String unquote(String text) {
        return text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    /** Splits at the commas that stand outside quotes and braces. */
    private static List<String> split(String text) {
        // A double quote toggles quoting, with no escapes. Empty text gives no parts, so m() has
        // no arguments; "a", {K=1, L=2}, 3 gives three parts.
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder part = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (!quoted && c == '{') depth++;
            if (!quoted && c == '}') depth--;
            if (c == ',' && !quoted && depth == 0) {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (part.toString().trim().length() > 0) {
            parts.add(part.toString().trim());
        }
        return parts;
    }
}
