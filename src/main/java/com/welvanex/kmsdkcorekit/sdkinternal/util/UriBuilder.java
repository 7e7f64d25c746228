/*
 * Parses a URI string into scheme, user info, host, port, path segments, query parameters and
 * fragment, and lets callers replace or extend each part through chained setters. build() joins
 * the parts back into a string. Parsing and every setter write into the same mutable fields, so a
 * later call overrides or adds to what was stored earlier. Values passed to the plain setters are
 * percent-encoded with Uri.encode before storing, while the encoded variants and parsed input are
 * kept as given. Invalid parts are dropped or ignored rather than thrown as errors, so the built
 * string holds only parts that passed validation.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UriBuilder {
    /**
     * Marks an unset port; setPort accepts it alongside positive values.
     */
    public static final int NO_PORT = -1;
    
    private static final String TAG = "UriBuilder";
    private static final Pattern SCHEME = Pattern.compile("([[a-z][A-Z]][[a-z][A-Z][0-9][\\+\\.\\-]]*)(:?|(://)?)");
    private static final String SCHEME_BASIC = "([[a-z][A-Z]][[a-z][A-Z][0-9][\\+\\.\\-]]*)";
    private static final String HEX_CHAR = "[[0-9][a-f][A-F]]";
    private static final String ENC_CHAR = "%[[0-9][a-f][A-F]]{2}";
    private static final String URI_CHAR = "(?:[a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef]|" +ENC_CHAR+")";
    private static final String AUTHORITY = "(?:("+URI_CHAR+"+)(?::("+URI_CHAR+"+))?)";
    private static final String PORT = "([1-9][0-9]*)";
    private static final String PATH_SEGMENT = "(?:(?:[\\.\\-_~\\$&'\\(\\)\\*\\+,;=:@]|"+URI_CHAR+")+/?)";
    private static final String PATH = "("+PATH_SEGMENT+"+)";
    // Attribute and value are non-capturing so the query and fragment group numbers stay fixed
    private static final String PARAMETER = "(?:(?:(?:[\\.\\-_~]|"+URI_CHAR+")+)=(?:(?:[\\.\\-_~]|"+URI_CHAR+")+))";
    private static final String QUERY = "("+PARAMETER+"(?:&"+PARAMETER+")*)";
    private static final String FRAGMENT = "("+URI_CHAR+"+)";
    /**
     * Each part after the host is optional, and matches() must cover the whole input, so any text
     * outside these pieces makes the entire parse fail.
     */
    private static final Pattern URI =
            Pattern.compile(
                    "(?:"+SCHEME_BASIC+"(?::|(?:://))"+")?" +
                    "(?:"+AUTHORITY+"@)?" +
                    Patterns.DOMAIN_NAME.toString() +
                    "(?::"+PORT+")?" +
                    "(?:/"+PATH +"/?)?" +
                    "(?:\\?"+QUERY+")?" +
                    "(?:#"+FRAGMENT+")?"
            );
    private static final int URI_MATCH_GROUP_FULL = 0;
    private static final int URI_MATCH_GROUP_SCHEME = 1;
    private static final int URI_MATCH_GROUP_AUTHORITY_NAME = 2;
    private static final int URI_MATCH_GROUP_AUTHORITY_PASSWORD = 3;
    private static final int URI_MATCH_GROUP_HOST = 4;
    /**
     * Group numbers from the port onward count the capturing groups inside Patterns.DOMAIN_NAME,
     * so the port, path, query and fragment indexes hold only while that pattern keeps the same
     * number of groups.
     */
    private static final int URI_MATCH_GROUP_PORT = 12;
    private static final int URI_MATCH_GROUP_PATH = 13;
    private static final int URI_MATCH_GROUP_QUERY = 14;
    private static final int URI_MATCH_GROUP_FRAGMENT = 15;
    
    private String mScheme;
    private Authority mAuthority;
    private String mHost;
    /**
     * Holds NO_PORT or a positive value; build() writes the port only when it is above zero.
     */
    private int mPort;
    /**
     * Holds only non-empty segments, each stored without slashes; build() joins them with '/'.
     */
    private List<String> mPathSegments = new ArrayList<>();
    private List<QueryParameter> mQueryParameters = new ArrayList<>();
    private String mFragment;
    
    public UriBuilder() {
        this(null);
    }
    
    /**
     * A null or empty string leaves every part unset, giving an empty builder.
     */
    public UriBuilder(String uri) {
        parseUri(uri);
    }
    
    /**
     * Replaces all current state rather than merging, because parseUri clears every field first.
     */
    public UriBuilder parse(String uri) {
        parseUri(uri);
        return this;
    }
    
    public UriBuilder scheme(String scheme) {
        setScheme(scheme);
        return this;
    }
    
    public UriBuilder authority(String user) {
        setAuthority(user, null, true);
        return this;
    }
    
    public UriBuilder encodedAuthority(String user) {
        setAuthority(user, null, false);
        return this;
    }
    
    public UriBuilder authority(String user, String password) {
        setAuthority(user, password, true);
        return this;
    }
    
    public UriBuilder encodedAuthority(String user, String password) {
        setAuthority(user, password, false);
        return this;
    }
    
    public UriBuilder host(String host) {
        setHost(host);
        return this;
    }
    
    public UriBuilder port(int port) {
        setPort(port);
        return this;
    }
    
    /**
     * Splits on '/', so "a/b" gives two segments; empty pieces from leading, trailing or doubled
     * slashes are dropped.
     */
    public UriBuilder path(String path) {
        mPathSegments.clear();
        appendPathSegments(splitPathSegments(path), true);
        return this;
    }

    public UriBuilder encodedPath(String path) {
        mPathSegments.clear();
        appendPathSegments(splitPathSegments(path), false);
        return this;
    }

    public UriBuilder appendPath(String path) {
        appendPathSegments(splitPathSegments(path), true);
        return this;
    }

    public UriBuilder appendEncodedPath(String path) {
        appendPathSegments(splitPathSegments(path), false);
        return this;
    }
    
    /**
     * Encodes the whole segment, so a '/' inside it stays part of one segment instead of starting
     * a new one.
     */
    public UriBuilder appendPathSegment(String segment) {
        appendPathSegment(segment, true);
        return this;
    }

    public UriBuilder appendEncodedPathSegment(String segment) {
        appendPathSegment(segment, false);
        return this;
    }
    
    /**
     * Splits on '&' and keeps only pieces of the form name=value with both sides non-empty.
     */
    public UriBuilder query(String query) {
        mQueryParameters.clear();
        appendQueryParameters(splitQueryParameters(query), true);
        return this;
    }

    public UriBuilder encodedQuery(String query) {
        mQueryParameters.clear();
        appendQueryParameters(splitQueryParameters(query), false);
        return this;
    }

    public UriBuilder appendQuery(String query) {
        appendQueryParameters(splitQueryParameters(query), true);
        return this;
    }

    public UriBuilder appendEncodedQuery(String query) {
        appendQueryParameters(splitQueryParameters(query), false);
        return this;
    }
    
    public UriBuilder appendQueryParameter(String attr, String value) {
        appendQueryParameter(attr, value, true);
        return this;
    }

    public UriBuilder appendEncodedQueryParameter(String attr, String value) {
        appendQueryParameter(attr, value, false);
        return this;
    }
    
    public UriBuilder fragment(String fragment) {
        setFragment(fragment, true);
        return this;
    }

    public UriBuilder encodedFragment(String fragment) {
        setFragment(fragment, false);
        return this;
    }

    /**
     * Emits the parts in URI order and skips any that are unset; a scheme is always followed by
     * "://", even when it was parsed from a plain "scheme:" prefix.
     */
    public String build() {
        StringBuilder builder = new StringBuilder();
        boolean trailingSlash = false;

        if (!TextUtils.isEmpty(mScheme)) {
            builder.append(mScheme);
            builder.append("://");
        }
        
        if (mAuthority != null) {
            builder.append(mAuthority);
            builder.append("@");
        }
        
        if(!TextUtils.isEmpty(mHost)) {
            builder.append(mHost);
        }
        
        if (mPort > 0) {
            builder.append(':');
            builder.append(mPort);
        }
        
        // Each segment is followed by '/', so segments [a, b] give "/a/b/", and the final slash
        // stays when nothing follows.
        if (!mPathSegments.isEmpty()) {
            builder.append('/');

            for (String segment : mPathSegments) {
                if (!TextUtils.isEmpty(segment)) {
                    builder.append(segment);
                    builder.append('/');
                }
            }
            
            trailingSlash = true;
        }
        
        if (!mQueryParameters.isEmpty()) {
            if (trailingSlash) {
                // Drops the last character, the slash after the final segment, so "/a/b/" followed
                // by x=1 becomes "/a/b?x=1".
                builder.replace(builder.length()-1, builder.length(), "");
                trailingSlash = false;
            }
            
            builder.append('?');
            builder.append(mQueryParameters.get(0));
            
            for (int i = 1; i < mQueryParameters.size(); i++) {
                builder.append('&');
                builder.append(mQueryParameters.get(i));
            }
        }
        
        if (!TextUtils.isEmpty(mFragment)) {
            // trailingSlash is still true only when there was a path but no query, so the slash is
            // removed before '#' in that case alone.
            if (trailingSlash) {
                builder.replace(builder.length()-1, builder.length(), "");
            }
            
            builder.append('#');
            builder.append(mFragment);
        }
        
        return builder.toString();
    }
    
    private void parseUri(String uri) {
        // Every field is cleared first, so a failed match never leaves values from an earlier
        // parse behind.
        mScheme = null;
        mAuthority = null;
        mHost = null;
        mPort = NO_PORT;
        mPathSegments.clear();
        mQueryParameters.clear();
        mFragment = null;
        
        if (!TextUtils.isEmpty(uri)) {
            Matcher m = URI.matcher(uri);
            
            if (!m.matches()) {
                WelvanexLog.d(TAG, "(parseUri) Invalid uri!");
            } else {
                // Matched parts are stored as already-encoded text; scheme and host are assigned
                // directly because the regex has already checked them.
                mScheme = m.group(URI_MATCH_GROUP_SCHEME);
                setAuthority(m.group(URI_MATCH_GROUP_AUTHORITY_NAME), m.group(URI_MATCH_GROUP_AUTHORITY_PASSWORD), false);
                mHost = m.group(URI_MATCH_GROUP_HOST);
                
                try {
                    // With no port in the input the group is null, Integer.parseInt throws
                    // NumberFormatException, and the port stays NO_PORT.
                    setPort(Integer.parseInt(m.group(URI_MATCH_GROUP_PORT)));
                } catch (NumberFormatException e) {
                    mPort = NO_PORT;
                }

                appendPathSegments(splitPathSegments(m.group(URI_MATCH_GROUP_PATH)), false);
                appendQueryParameters(splitQueryParameters(m.group(URI_MATCH_GROUP_QUERY)), false);
                mFragment = m.group(URI_MATCH_GROUP_FRAGMENT);
            }
        }
    }
    
    private void setScheme(String scheme) {
        if (!TextUtils.isEmpty(scheme) && SCHEME.matcher(scheme).matches()) {
            if (scheme.endsWith("://")) {
                scheme = scheme.substring(0, scheme.length()-3);
            } else if (scheme.endsWith(":")) {
                scheme = scheme.substring(0, scheme.length()-1);
            }
            
            if (TextUtils.isEmpty(scheme)) {
                mScheme = null;
            } else {
                mScheme = scheme;
            }
        } else {
            mScheme = null;
        }
    }
    
    private void setAuthority(String user, String password, boolean shouldEncode) {
        // An empty user clears the whole authority and discards any password; a null password
        // means only the user is written.
        if (TextUtils.isEmpty(user)) {
            mAuthority = null;
        } else {
            Authority auth = new Authority();
            auth.user = shouldEncode ? encode(user) : user;
            auth.password = (password != null) && shouldEncode ? encode(password) : password;
            mAuthority = auth;
        }
    }
    
    private void setHost(String host) {
        // Anything that is not a full Patterns.DOMAIN_NAME match clears the host instead of
        // keeping the old one.
        if (!TextUtils.isEmpty(host) && Patterns.DOMAIN_NAME.matcher(host).matches()) {
            mHost = host;
        } else {
            mHost = null;
        }
    }
    
    private void setPort(int port) {
        // Zero and negatives other than NO_PORT are logged and ignored, leaving the previous port
        // in place; NO_PORT itself clears the port.
        if (port != NO_PORT && port <= 0) {
            WelvanexLog.w(TAG, "(setPort) Invalid port specified!");
        } else {
            mPort = port;
        }
    }
    
    private String[] splitPathSegments(String path) {
        // A null path yields null, which appendPathSegments treats as nothing to add.
        return path == null ? null : path.split("/");
    }
    
    private void appendPathSegments(String[] segments, boolean shouldEncode) {
        if (segments != null) {
            for (String segment : segments) {
                appendPathSegment(segment, shouldEncode);
            }
        }
    }
    
    private void appendPathSegment(String segment, boolean shouldEncode) {
        // Empty segments are skipped here, which is what drops the blanks produced by splitting
        // "/a//b/".
        if (!TextUtils.isEmpty(segment)) {
            String s = shouldEncode ? encode(segment) : segment;
            mPathSegments.add(s);
        }
    }
    
    private String[] splitQueryParameters(String query) {
        return query == null ? null : query.split("&");
    }
    
    private void appendQueryParameters(String[] parameters, boolean shouldEncode) {
        if (parameters != null) {
            for (String parameter : parameters) {
                appendQueryParameter(parameter, shouldEncode);
            }
        }
    }
    
    private void appendQueryParameter(String parameter, boolean shouldEncode) {
        if (!TextUtils.isEmpty(parameter)) {
            // String.split drops trailing empty strings, so "a=" yields one piece and "a=b=c"
            // yields three; both fail the two-piece check and are logged, not added.
            String pieces[] = parameter.split("=");
            
            if (pieces.length != 2) {
                WelvanexLog.w(TAG, "(appendQueryParameter) Invalid query parameter ("+parameter+")!");
            } else {
                appendQueryParameter(pieces[0], pieces[1], shouldEncode);
            }
        }
    }
    
    private void appendQueryParameter(String attr, String value, boolean shouldEncode) {
        // A parameter with an empty name or value is skipped without logging.
        if (!TextUtils.isEmpty(attr) && !TextUtils.isEmpty(value)) {
            QueryParameter param = new QueryParameter();
            param.attr = shouldEncode ? encode(attr) : attr;
            param.value = shouldEncode ? encode(value) : value;
            mQueryParameters.add(param);
        }
    }
    
    private void setFragment(String fragment, boolean shouldEncode) {
        if (TextUtils.isEmpty(fragment)) {
            mFragment = null;
        } else {
            // One leading '#' is stripped, so "#top" stores "top" and "#" alone clears the
            // fragment.
            if (fragment.startsWith("#")) {
                fragment = fragment.substring(1);
            }
            
            if (TextUtils.isEmpty(fragment)) {
                mFragment = null;
            } else {
                mFragment = shouldEncode ? encode(fragment) : fragment;
            }
        }
    }
    
    private String encode(String str) {
        // Uri.encode percent-encodes reserved characters such as '/', '&' and '=', so an encoded
        // value cannot add path levels or query parameters.
        return Uri.encode(str);
    }
    
    /**
     * toString yields "user" or "user:password"; build() appends the '@'.
     */
    private static class Authority {
        public String user;
        public String password;
        
        @Override
        public String toString() {
            return (password == null) ? user : user+":"+password;
        }
    }
    
    /**
     * toString yields "attr=value", and build() joins parameters with '&'.
     */
    private static class QueryParameter {
        public String attr;
        public String value;
        
        @Override
        public String toString() {
            return attr + "=" + value;
        }
    }
}
