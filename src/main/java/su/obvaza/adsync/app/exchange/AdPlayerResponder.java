/*
 * A handler bound to a route: getRoute names the route, and process maps request data D to a reply
 * R.
 */
package su.obvaza.adsync.app.exchange;

public interface AdPlayerResponder<R, D> {

    String getRoute();

    R process(D data);

}
