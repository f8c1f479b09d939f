/*
 * Keeps a static, class-wide registry from XML Schema datatype URIs to handler objects that turn
 * Java values into literal strings and back; the static initializer fills it with the built-in
 * handlers before any lookup can run. Parsing looks a handler up directly by the literal's
 * datatype URI, while serializing an object or finding its URI scans the registered handlers for
 * the first one whose type test accepts the object. Every public method is synchronized on the
 * class, so registration and lookups never interleave. Registering a handler under a URI that is
 * already mapped replaces the earlier mapping for that URI.
 */
package org.semanticweb.kaon2.extensionapi.datatype;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * This class is used to manage datatype handlers in KAON2. Using this class you can register custom
 * datatype handlers and also query the KAON2 system what are the handlers available.
 */
public class DatatypeManager {

    /**
     * Used for case of handlers with no additional URIs.
     */
    protected static final String[] NO_URIS=new String[] {};

    /**
     * The mapping from datatype URIs to datatype handlers.
     */
    protected static final Map<String,DatatypeHandler> s_handlersByDatatypeURI=new HashMap<String,DatatypeHandler>();

    static {

        // register the default datatype handlers
        registerDatatypeHandler(new NullHandler());
        // Each handler here is stored under its main URI and under each of its additional URIs;
        // the type tests of these built-in handlers accept disjoint Java types, so the
        // object-based lookups do not depend on the map's iteration order.
        registerDatatypeHandler(new BooleanHandler());
        registerDatatypeHandler(new StringHandler());
        registerDatatypeHandler(new ByteHandler());
        registerDatatypeHandler(new ShortHandler());
        registerDatatypeHandler(new IntegerHandler());
        registerDatatypeHandler(new LongHandler());
        registerDatatypeHandler(new FloatHandler());
        registerDatatypeHandler(new DoubleHandler());
        registerDatatypeHandler(new BigIntegerHandler());
        registerDatatypeHandler(new BigDecimalHandler());
        registerDatatypeHandler(new DateHandler());
        registerDatatypeHandler(new URIHandler());

    }

    /**
     * Register the given datatype handler so that it can be subsequently used by KAON2 for creating
     * and parsing typed literals.
     *
     * @param datatypeHandler the datatype handler to register
     */
    public static synchronized void registerDatatypeHandler(DatatypeHandler datatypeHandler) {
        // Replacing an existing entry affects only this key; a displaced built-in handler stays
        // reachable through any additional URIs it was registered under, and so can still be
        // picked up by the object-based scans.
        s_handlersByDatatypeURI.put(datatypeHandler.getDatatypeURI(),datatypeHandler);
        // Additional URIs only route parsing to this handler; serializing still reports the
        // handler's main URI, so a literal typed xsd:unsignedByte parses to a Byte and is
        // afterwards reported as xsd:byte.
        String[] additionalDatatypeURIs=datatypeHandler.getAdditionalDatatypeURIs();
        for (String additionalURI : additionalDatatypeURIs)
            s_handlersByDatatypeURI.put(additionalURI,datatypeHandler);
    }

    /**
     * Returns the datatype URI for the given object. If there is no handler for the object,
     * then this method returns <code>null</code>. The object should be a KAON2-supported Java object,
     * e.g., a <code>BigDecimal</code> would be good, but a <code>BigFloat</code> would not.
     *
     * @param object an object for which to return the datatype URI
     * @return the datatype URI for the given object; <code>null</code> if there is no handler for the object
     */
    public static synchronized String getDatatypeURI(Object object) {
        // values() yields a handler once for each URI it is mapped under, in HashMap order, which
        // is unspecified; when two handlers accept the same object, whichever comes first wins.
        for (DatatypeHandler handler : s_handlersByDatatypeURI.values())
            if (handler.handles(object))
                return handler.getDatatypeURI();
        // Reached only when no handler accepts the object; a null object never gets here, because
        // the null handler accepts it and yields the xsd#null URI.
        return null;
    }

    /**
     * Returns the string representation of the given object. If there is no handler for the object,
     * then this method return <code>null</code>. The object should be a KAON2-supported Java object in order
     * to obtain the string representation.
     *
     * @param object an object for which to return the string representation
     * @return the string representation of the given object; <code>null</code> if there is no handler for the object
     */
    public static synchronized String toString(Object object) {
        // Uses the same first-match scan as getDatatypeURI, so for any object the string and the
        // reported URI come from one handler; null serializes as "<null>".
        for (DatatypeHandler handler : s_handlersByDatatypeURI.values())
            if (handler.handles(object))
                return handler.toString(object);
        return null;
    }

    /**
     * Parses the given string in order to obtain the object of the given datatype.
     *
     * @throws KAON2Exception in case of some error when parsing the object or if there is no handler for the given datatype
     * @param value the string-serialized value of the object
     * @param datatypeURI the URI of the datatype of the object
     * @return the object described by the given string and datatype
     */
    public static synchronized Object parseObject(String value, String datatypeURI) throws KAON2Exception {
        // The lookup is an exact string match with no normalization, so a URI that differs only in
        // case or prefix form finds no handler and leads to the exception below.
        DatatypeHandler handler=s_handlersByDatatypeURI.get(datatypeURI);
        if (handler==null)
            throw new KAON2Exception("Cannot find the handler for datatype URI '"+datatypeURI+"'.");
        return handler.parseObject(value);
    }

    /*                              null, boolean, string                                       */

    private static class NullHandler implements DatatypeHandler {

        /**
         * Accepts only the null reference, which makes null round-trip through the marker text
         * "<null>" under a dedicated datatype URI.
         */
        public boolean handles(Object object) {
            return object==null;
        }
        
        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#null";
        }

        public String[] getAdditionalDatatypeURIs() {
            return NO_URIS;
        }

        public String toString(Object object) {
            return "<null>";
        }

        public Object parseObject(String value) throws KAON2Exception {
            // The comparison ignores case, so "<NULL>" is accepted as well; any other text,
            // including an empty string, is rejected.
            if ("<null>".equalsIgnoreCase(value))
                return null;
            else
                throw new KAON2Exception("Invalid syntax of the null value '"+value+"'.");
        }
    }

    private static class BooleanHandler implements DatatypeHandler {

        public boolean handles(Object object) {
            return object instanceof Boolean;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#boolean";
        }

        public String[] getAdditionalDatatypeURIs() {
            return NO_URIS;
        }

        public String toString(Object object) {
            return object.toString();
        }

        public Object parseObject(String value) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so "1", "yes" or
            // malformed text yield FALSE rather than an error.
            return (Boolean.parseBoolean(value) ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    private static class StringHandler implements DatatypeHandler {

        /**
         * Normalized strings are parsed exactly like plain strings; no whitespace rules are
         * checked or applied.
         */
        protected static final String[] ADDITIONAL_URIS=new String[] { "http://www.w3.org/2001/XMLSchema#normalizedString" };

        public boolean handles(Object object) {
            return object instanceof String;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#string";
        }

        public String[] getAdditionalDatatypeURIs() {
            return ADDITIONAL_URIS;
        }

        public String toString(Object object) {
            return object.toString();
        }

        public Object parseObject(String value) {
            return value;
        }
    }

    /*                          byte, short, int, long, float, double                           */

    private static class ByteHandler implements DatatypeHandler {

        /**
         * Unsigned bytes are parsed with Byte.valueOf, so only values from -128 to 127 succeed;
         * "200" raises NumberFormatException and is reported as an invalid number.
         */
        protected static final String[] ADDITIONAL_URIS=new String[] { "http://www.w3.org/2001/XMLSchema#unsignedByte" };

        public boolean handles(Object object) {
            return object instanceof Byte;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#byte";
        }

        public String[] getAdditionalDatatypeURIs() {
            return ADDITIONAL_URIS;
        }

        public String toString(Object object) {
            return object.toString();
        }

        public Object parseObject(String value) throws KAON2Exception {
            try {
                return Byte.valueOf(value);
            } catch (NumberFormatException e) {
                throw new KAON2Exception("Invalid number format.",e);
            }
        }
    }

    private static class ShortHandler implements DatatypeHandler {

        /**
         * Unsigned shorts go through Short.valueOf and are likewise limited to -32768..32767;
         * larger values fail as invalid numbers.
         */
        protected static final String[] ADDITIONAL_URIS=new String[] { "http://www.w3.org/2001/XMLSchema#unsignedShort" };

        public boolean handles(Object object) {
            return object instanceof Short;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#short";
        }

        public String[] getAdditionalDatatypeURIs() {
            return ADDITIONAL_URIS;
        }

        public String toString(Object object) {
            return object.toString();
        }

        public Object parseObject(String value) throws KAON2Exception {
            try {
                return Short.valueOf(value);
            } catch (NumberFormatException e) {
                throw new KAON2Exception("Invalid number format.",e);
            }
        }
    }

    private static class IntegerHandler implements DatatypeHandler {

        public boolean handles(Object object) {
            return object instanceof Integer;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#int";
        }

        public String[] getAdditionalDatatypeURIs() {
            return NO_URIS;
        }

        public String toString(Object object) {
            return object.toString();
        }

        public Object parseObject(String value) throws KAON2Exception {
            try {
                // Values outside the int range, such as "3000000000", make Integer.valueOf throw,
                // which is wrapped as an invalid number format.
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                throw new KAON2Exception("Invalid number format.",e);
            }
        }
    }

    private static class LongHandler implements DatatypeHandler {

        public boolean handles(Object object) {
            return object instanceof Long;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#long";
        }

        public String[] getAdditionalDatatypeURIs() {
            return NO_URIS;
        }

        public String toString(Object object) {
            return object.toString();
        }

        public Object parseObject(String value) throws KAON2Exception {
            try {
                return Long.valueOf(value);
            } catch (NumberFormatException e) {
                throw new KAON2Exception("Invalid number format.",e);
            }
        }
    }

    private static class FloatHandler implements DatatypeHandler {

        public boolean handles(Object object) {
            return object instanceof Float;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#float";
        }

        public String[] getAdditionalDatatypeURIs() {
            return NO_URIS;
        }

        public String toString(Object object) {
            return object.toString();
        }

        public Object parseObject(String value) throws KAON2Exception {
            try {
                return Float.valueOf(value);
            } catch (NumberFormatException e) {
                throw new KAON2Exception("Invalid number format.",e);
            }
        }
    }

    private static class DoubleHandler implements DatatypeHandler {

        public boolean handles(Object object) {
            return object instanceof Double;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#double";
        }

        public String[] getAdditionalDatatypeURIs() {
            return NO_URIS;
        }

        public String toString(Object object) {
            return object.toString();
        }

        public Object parseObject(String value) throws KAON2Exception {
            try {
                return Double.valueOf(value);
            } catch (NumberFormatException e) {
                throw new KAON2Exception("Invalid number format.",e);
            }
        }
    }

    /*                                  BigInteger, BigDecimal, Date, URI                       */

    private static class BigIntegerHandler implements DatatypeHandler {

        /**
         * Each of these integer subtypes parses through the same method below; the sign or range
         * the subtype name implies is not checked, so "-5" typed positiveInteger parses without
         * error.
         */
        protected static final String[] ADDITIONAL_URIS=new String[] {
                "http://www.w3.org/2001/XMLSchema#nonPositiveInteger", // nonPositiveInteger
                "http://www.w3.org/2001/XMLSchema#positiveInteger", // positiveInteger
                "http://www.w3.org/2001/XMLSchema#nonNegativeInteger", // nonNegativeInteger
                "http://www.w3.org/2001/XMLSchema#negativeInteger", // negativeInteger
                "http://www.w3.org/2001/XMLSchema#unsignedInt" // unsignedInt
        };

        public boolean handles(Object object) {
            return object instanceof BigInteger;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#integer";
        }

        public String[] getAdditionalDatatypeURIs() {
            return ADDITIONAL_URIS;
        }

        public String toString(Object object) {
            return object.toString();
        }

        public Object parseObject(String value) throws KAON2Exception {
            try {
                // Values that fit in an int come back as Integer, not BigInteger: "42" gives
                // Integer 42, while "3000000000" overflows int and falls through to the BigInteger
                // branch.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                try {
                    return new BigInteger(value);
                } catch (NumberFormatException f) {
                    throw new KAON2Exception("Invalid number format.",f);
                }
            }
        }
    }

    private static class BigDecimalHandler implements DatatypeHandler {

        public boolean handles(Object object) {
            return object instanceof BigDecimal;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#decimal";
        }

        public String[] getAdditionalDatatypeURIs() {
            return NO_URIS;
        }

        public String toString(Object object) {
            // toPlainString avoids exponent notation: a value built from "1E+3" prints as "1000"
            // here, where toString would give "1E+3".
            return ((BigDecimal)object).toPlainString();
        }

        public Object parseObject(String value) throws KAON2Exception {
            try {
                return new BigDecimal(value);
            } catch (NumberFormatException e) {
                throw new KAON2Exception("Invalid number format.",e);
            }
        }
    }

    private static class DateHandler implements DatatypeHandler {

        public boolean handles(Object object) {
            return object instanceof Date;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#dateTime";
        }

        public String[] getAdditionalDatatypeURIs() {
            return NO_URIS;
        }

        public String toString(Object object) {
            // The calendar starts in the JVM's default time zone, so the fields written below are
            // local time unless the fallback to UTC below applies.
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTime((Date)object);
            // The offset is in milliseconds for this particular instant, so daylight saving time
            // in force on that date is included.
            int offset=gcal.getTimeZone().getOffset(gcal.getTimeInMillis());
            // The offset can only be written as whole minutes below hours 0 to 23; otherwise the
            // output switches to UTC. For example, +01:00 is 3,600,000 ms, divisible by 60,000 and
            // 1 hour, so it is kept.
            if (offset%60000!=0 || (offset/3600000)>=24) {
                offset=0;
                gcal.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            StringBuffer result=new StringBuffer();
            // Calendar.YEAR is positive in both eras, so a BC date is marked by a leading minus,
            // which parseObject reads back as era 0.
            if (gcal.get(Calendar.ERA)==GregorianCalendar.BC)
                result.append('-');
            // padd adds zeros only up to the given width and never truncates, so years beyond four
            // digits are written in full.
            result.append(padd(gcal.get(Calendar.YEAR),4));
            result.append('-');
            // Calendar months are zero-based, xsd:dateTime months start at 1
            result.append(padd(gcal.get(Calendar.MONTH)+1,2));
            result.append('-');
            result.append(padd(gcal.get(Calendar.DAY_OF_MONTH),2));
            result.append('T');
            result.append(padd(gcal.get(Calendar.HOUR_OF_DAY),2));
            result.append(':');
            result.append(padd(gcal.get(Calendar.MINUTE),2));
            result.append(':');
            result.append(padd(gcal.get(Calendar.SECOND),2));
            // Milliseconds are padded to three digits and trailing zeros are then dropped: 120
            // becomes "120" and then ".12", while 0 becomes "000" and then empty, so no fractional
            // part is written.
            String fraction=padd(gcal.get(Calendar.MILLISECOND),3);
            while (fraction.endsWith("0"))
                fraction=fraction.substring(0,fraction.length()-1);
            if (fraction.length()>0) {
                result.append('.');
                result.append(fraction);
            }
            if (offset==0)
                result.append('Z');
            else {
                // Example: an offset of -19,800,000 ms gets a minus sign and is made positive; 330
                // minutes split into 5 hours and 30 minutes, giving "-05:30".
                if (offset>0) result.append('+');
                else {
                    result.append('-');
                    offset=-offset;
                }
                int minutes=offset/60000;
                int hours=minutes/60;
                minutes=minutes%60;
                result.append(padd(hours,2));
                result.append(':');
                result.append(padd(minutes,2));
            }
            return result.toString();
        }

        /**
         * Left-pads the decimal digits with zeros up to the given length; longer numbers are
         * returned unchanged.
         */
        protected String padd(int number, int length) {
            String string=String.valueOf(number);
            while (string.length()<length)
                string="0"+string;
            return string;
        }

        public Object parseObject(String value) throws KAON2Exception {
            try {
                // With delimiters returned as tokens, "2005-03-01T10:20:30.5Z" splits into 2005,
                // -, 03, -, 01, T, 10, :, 20, :, 30, ., 5, Z, which the steps below consume
                // strictly in order.
                StringTokenizer tokenizer=new StringTokenizer(value,"-+:.ZT",true);
                String token=tokenizer.nextToken();

                // obtaining the era; a leading minus denotes BC
                int era=1;
                // GregorianCalendar uses 0 for BC and 1 for AD, so a leading minus selects era 0
                // and the following token is taken as the year.
                if ("-".equals(token)) {
                    era=0;
                    token=tokenizer.nextToken();
                }

                // parsing the date
                int year1=Integer.parseInt(token);
                assertToken(tokenizer.nextToken(),"-");
                int month1=Integer.parseInt(tokenizer.nextToken());
                assertToken(tokenizer.nextToken(),"-");
                int day1=Integer.parseInt(tokenizer.nextToken());
                assertToken(tokenizer.nextToken(),"T");
                int hour1=Integer.parseInt(tokenizer.nextToken());
                assertToken(tokenizer.nextToken(),":");
                int minute1=Integer.parseInt(tokenizer.nextToken());
                assertToken(tokenizer.nextToken(),":");
                int second1=Integer.parseInt(tokenizer.nextToken());

                // parsing the fraction of the second
                int milliseconds;
                String timeZoneReference;

                // After the seconds the next token is either "." or the time zone marker; a value
                // with no zone runs out of tokens here, and NoSuchElementException is turned into
                // an invalid-format error, so a zone is required.
                token=tokenizer.nextToken();
                if (".".equals(token)) {

                    // parsing the milliseconds
                    token=tokenizer.nextToken();
                    // The fraction is cut to three digits, not rounded, then padded on the right:
                    // "5" becomes 500 ms and "123456" becomes 123 ms.
                    if (token.length()>3)
                        token=token.substring(0,3);
                    while (token.length()<3)
                        token=token+"0";
                    milliseconds=Integer.valueOf(token);

                    // obtaining the timezone reference
                    timeZoneReference=tokenizer.nextToken();
                }
                else {
                    milliseconds=0;
                    timeZoneReference=token;
                }

                // parsing the timezone
                int offset;
                if ("Z".equals(timeZoneReference))
                    offset=0;
                else if ("+".equals(timeZoneReference) || "-".equals(timeZoneReference)) {
                    int direction="+".equals(timeZoneReference) ? 1 : -1;
                    int hours=Integer.parseInt(tokenizer.nextToken());
                    assertToken(tokenizer.nextToken(),":");
                    int minutes=Integer.parseInt(tokenizer.nextToken());
                    // Example: "+05:30" gives 1 * (5 * 3,600,000 + 30 * 60,000) = 19,800,000 ms;
                    // the hour and minute values are not range-checked.
                    offset=direction*(hours*3600000+minutes*60000);
                }
                else throw new KAON2Exception("Invalid date format '"+value+"'.");

                // Any token left after the zone, such as a seconds field in the offset, makes the
                // whole value invalid.
                if (tokenizer.hasMoreElements())
                    throw new KAON2Exception("Invalid date format '"+value+"'.");

                // constructing the date object
                TimeZone timeZone=TimeZone.getTimeZone("UTC");
                // The zone is built from UTC, which has no daylight saving, so the raw offset set
                // here is the whole offset used to read the calendar fields below.
                timeZone.setRawOffset(offset);
                GregorianCalendar gcal=new GregorianCalendar(timeZone);
                gcal.set(Calendar.ERA,era);
                // The month goes back to Calendar's zero-based form; the calendar is lenient by
                // default, so out-of-range fields such as month 13 roll over into the next year
                // rather than failing.
                gcal.set(year1,month1-1,day1,hour1,minute1,second1);
                gcal.set(Calendar.MILLISECOND,milliseconds);
                return gcal.getTime();
            } catch (NumberFormatException e) {
                // Both number errors and early token exhaustion report the full input text; a
                // wrong delimiter is reported by assertToken without the input.
                throw new KAON2Exception("Invalid date format '"+value+"'.", e);
            } catch (NoSuchElementException e) {
                throw new KAON2Exception("Invalid date format '"+value+"'.", e);
            }
        }

        /**
         * Requires the next delimiter to be exactly the expected one; a null token, or one that is
         * a number, fails the same way.
         */
        protected void assertToken(String token,String expected) throws KAON2Exception {
            if (!expected.equals(token))
                throw new KAON2Exception("Invalid date format.");
        }
    }

    private static class URIHandler implements DatatypeHandler {

        public boolean handles(Object object) {
            return object instanceof URI;
        }

        public String getDatatypeURI() {
            return "http://www.w3.org/2001/XMLSchema#anyURI";
        }

        public String[] getAdditionalDatatypeURIs() {
            return NO_URIS;
        }

        public String toString(Object object) {
            return object.toString();
        }

        public Object parseObject(String value) throws KAON2Exception {
            try {
                // The URI constructor checks syntax only, so relative references are accepted,
                // while text such as "a b" with a space throws URISyntaxException.
                return new URI(value);
            } catch (URISyntaxException e) {
                throw new KAON2Exception("Invalid URI format.",e);
            }
        }
    }

}
