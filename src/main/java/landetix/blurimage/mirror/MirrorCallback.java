/*
 * Empty ResultCallback implementation that adds no behaviour of its own.
 */
package landetix.blurimage.mirror;

import landetix.blurimage.ResultCallback;

class MirrorCallback implements ResultCallback {}
