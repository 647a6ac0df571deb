/*
 * Supplies the API base URL, taken from the api.url system property when it is set.
 */
package nz.co.dorravel.dorravel.model.core;

public abstract class BaseEntity {

    protected static final String BASE_URL = System.getProperty("api.url", "https://www.app.example/api/7/");
}
