/*
 * Samples a marker at an FBO row for a surface size; close ends use.
 */
package cn.selvilin.tv;

interface FrameIdSampler {
    int sample(int fboY, int width, int height);
    void close();
}
