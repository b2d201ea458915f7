package site.alrevo.app

import android.view.SurfaceHolder

// Hands the surface to the engine and takes it back.
internal class GameSurfaceCallback : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) = Engine.setSurface(holder.surface)
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Engine.setSurface(holder.surface)
    /**
     * The engine must drop the surface here; it is not valid after this callback returns.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) = Engine.setSurface(null)
}
