/*
 * Stand-in for the platform's URL service: the address under which the program is reached, from
 * the system property domain.contextUrl (default http://localhost:8080).
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080");
    }
}
