package realm.manager;

import io.realm.RealmObject;

/**
 * A server request that failed: its url and its parameters as JSON.
 */
public class FailureRequest extends RealmObject {
    private String url;
    private String json;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
