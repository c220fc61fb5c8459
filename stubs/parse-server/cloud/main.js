// Cloud code of the local nchat Parse server (loaded by index.js).
// 1. beforeFind on the classes the app searches (_User, Group): gives the PostgreSQL adapter
//    queries it can run, matching the same rows as on the hosted Parse:
//    - the app's search regex "(" + Pattern.quote(text) + ")", i.e. (\Q...\E), fails on the
//      adapter; the same regex without the enclosing parentheses matches the same rows;
//    - within-a-radius as $geoWithin/$centerSphere ordered by that GeoPoint key fails
//      ("could not identify an ordering operator for type point"); it becomes $nearSphere with
//      $maxDistance (radians), which the adapter already orders nearest first, and the ordering
//      on that key is dropped.
// 2. Stand-in device registration (no push service here): an installation saved without a
//    deviceToken gets its installationId as token, since parse-server pushes only to
//    installations with one (the stand-in push adapter records the pushes).

const QUOTED_IN_PARENS = /^\((\\Q[\s\S]*\\E)\)$/;

function rewriteQuery(req) {
  const json = req.query.toJSON();
  const where = json.where || {};
  let order = json.order ? json.order.split(',') : [];
  for (const key of Object.keys(where)) {
    const constraint = where[key];
    if (!constraint || typeof constraint !== 'object') {
      continue;
    }
    if (typeof constraint.$regex === 'string') {
      const match = constraint.$regex.match(QUOTED_IN_PARENS);
      if (match) {
        constraint.$regex = match[1];
      }
    }
    if (order.includes(key) || order.includes('-' + key)) {
      const centerSphere = constraint.$geoWithin && constraint.$geoWithin.$centerSphere;
      if (centerSphere) {
        const center = centerSphere[0];
        delete constraint.$geoWithin;
        constraint.$nearSphere = Array.isArray(center)
          ? { __type: 'GeoPoint', latitude: center[1], longitude: center[0] }
          : center;
        constraint.$maxDistance = centerSphere[1];
      }
      if (constraint.$nearSphere) {
        order = order.filter(field => field !== key && field !== '-' + key);
      }
    }
  }
  json.where = where;
  if (order.length > 0) {
    json.order = order.join(',');
  } else {
    delete json.order;
  }
  return Parse.Query.fromJSON(req.query.className, json);
}

Parse.Cloud.beforeFind(Parse.User, rewriteQuery);
Parse.Cloud.beforeFind('Group', rewriteQuery);

Parse.Cloud.beforeSave(Parse.Installation, req => {
  if (!req.object.get('deviceToken')) {
    req.object.set('deviceToken', req.object.get('installationId'));
  }
});
