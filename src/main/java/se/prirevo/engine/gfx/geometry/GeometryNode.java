/*
 * Holds one drawable, pickable item. Its float attributes (offsets, scales, rotation, texture
 * offset and scale) are pushed into a volume, which supplies per-vertex positions, UVs and
 * indices, while a ColorAttributeSet supplies one RGBA color that is repeated for every vertex.
 * Volume changes arrive through onGeometryChanged and onUvChanged and color changes through
 * onChanged, and each is forwarded to the attached InvalidationListener as attribute types so it
 * can mark only the affected buffers dirty. While a batch reads the node's data, lockUpdates
 * defers setVolume and unlockUpdates applies the last deferred volume. The launch type and data
 * decide what launch starts.
 */
package se.prirevo.engine.gfx.geometry;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Arrays;
import java.util.Map;

import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.attribute.StringAttribute;
import se.prirevo.engine.gfx.geometry.volume.AlignType;
import se.prirevo.engine.gfx.geometry.volume.Volume;
import se.prirevo.engine.gfx.geometry.volume.VolumeListener;
import se.prirevo.engine.utils.PrireVoHelper;
import se.prirevo.engine.utils.Vector2f;
import se.prirevo.engine.utils.Vector3f;

/**
 * Combines a volume with a {@link ColorAttributeSet} and a launch intent to
 * create a renderable, launchable entity.
 */
public class GeometryNode<T extends Volume> extends AttributeSet implements VolumeListener, AttributeListener {

    /**
     * Source of all per-vertex data; the getters and onFloatChanged dereference it, and
     * setListener replays every float through onFloatChanged, so a volume must be set before the
     * node is attached to a batch.
     */
    protected T volume;
    /**
     * Supplies the RGBA color read by getColors and getAlphas; setListener creates a default one
     * if none was set.
     */
    protected ColorAttributeSet attributeSet;
    /**
     * Null until setListener runs; every notification checks it, so changes made before attachment
     * reach the volume but are not reported.
     */
    protected InvalidationListener listener;
    private LaunchIntentType launchType;
    private String launchData;
    /**
     * Holds only the newest volume given while deferred; an earlier one set in the same locked
     * period is overwritten and never applied.
     */
    private T pendingVolume;
    private boolean deferred = false;

    @SuppressWarnings("WeakerAccess")
    protected final String name;
    protected final Context context;
    protected final AlignType alignType;

    /**
     * Registers the default attributes: offsets and rotation start at 0 and every scale at 1, so
     * the scale products formed in onFloatChanged start out neutral.
     */
    public GeometryNode(Context context, String name, AlignType alignType) {
        this.context = context;
        this.name = name;
        this.alignType = alignType;

        putFloat(new FloatAttribute(AttributeType.X, 0f));
        putFloat(new FloatAttribute(AttributeType.Y, 0f));
        putFloat(new FloatAttribute(AttributeType.Z, 0f));

        putFloat(new FloatAttribute(AttributeType.SCALE, 1f));
        putFloat(new FloatAttribute(AttributeType.SCALE_X, 1f));
        putFloat(new FloatAttribute(AttributeType.SCALE_Y, 1f));
        putFloat(new FloatAttribute(AttributeType.SCALE_Z, 1f));

        putFloat(new FloatAttribute(AttributeType.ROTATION, 0f));

        putFloat(new FloatAttribute(AttributeType.TEXTURE_X, 0f));
        putFloat(new FloatAttribute(AttributeType.TEXTURE_Y, 0f));
        putFloat(new FloatAttribute(AttributeType.TEXTURE_SCALE_X, 1f));
        putFloat(new FloatAttribute(AttributeType.TEXTURE_SCALE_Y, 1f));
    }

	/**
	 * When deferred, the volume is parked for unlockUpdates. Otherwise it is swapped in, made to
	 * report to this node, and the listener is told to rebuild everything, since the new volume
	 * may have a different vertex count.
	 */
	public synchronized void setVolume(T v) {
		if (deferred) {
			pendingVolume = v;
		} else {
			volume = v;
			volume.setListener(this);
			if (listener != null) {
				listener.onInvalidateAll();
			}
		}
	}

    @Override
    public AlignType getAlignment() {
        return alignType;
    }

    @Override
    public void onGeometryChanged() {
        // A geometry change is reported as X, Y and Z so the listener marks its position-derived
        // buffers dirty.
        if (listener != null) {
            listener.onInvalidateAttributes(AttributeType.X, AttributeType.Y, AttributeType.Z);
        }
    }

    @Override
    public void onUvChanged() {
        if (listener != null) {
            listener.onInvalidateAttributes(AttributeType.TEXTURE_X, AttributeType.TEXTURE_Y);
        }
    }

    /**
     * Generates one alpha value per vertex from this node's color.
     */
    public final float[] getAlphas() {
        // One float per vertex, each equal to the color's fourth component; a 4-vertex volume with
        // alpha 0.5 gives {0.5, 0.5, 0.5, 0.5}.
        float[] alphas = new float[volume.getVertexCount()];
        Arrays.fill(alphas, attributeSet.getRgba()[3]);
        return alphas;
    }

    /**
     * Generates a color buffer for the entire node.
     * @return The RGB color components repeated for each vertex.
     */
    public final float[] getColors() {
        // RGB triplets are laid out back to back and alpha is left to getAlphas; for rgba {1, 0,
        // 0, 1} and 2 vertices the result is {1, 0, 0, 1, 0, 0}.
        float[] colors = new float[volume.getVertexCount() * 3];
        float[] rgba = attributeSet.getRgba();

        for (int i = 0; i < volume.getVertexCount(); i++) {
            System.arraycopy(rgba, 0, colors, i * 3, 3);
        }

        return colors;
    }

    public float[] getPositions() {
        return volume.getPositions();
    }

    public String getName() {
        return name;
    }

    public float[] getTextureCoords() {
        return volume.getUvs();
    }

    public int getVertexCount() {
        return volume.getVertexCount();
    }

    /**
     * Defers volume changes until {@link #unlockUpdates()} is called.
     */
    public synchronized void lockUpdates() {
        deferred = true;
    }

    /**
     * The flag is cleared before the pending volume is replayed so setVolume takes the immediate
     * path, and the field is nulled first so the replay is not parked again.
     */
    public synchronized void unlockUpdates() {
        deferred = false;

        if (pendingVolume != null) {
            T pending = pendingVolume;
            pendingVolume = null;
            setVolume(pending);
        }
    }

    @Override
    public GeometryNode clone() {
        // The copy gets the same context, name and alignment and its own copy of the volume. It
        // has no listener, so nothing is reported until it is attached to a batch.
        GeometryNode n = new GeometryNode(context, name, alignType);
        n.setVolume(volume.copy());
        copyTo(n);

        // Launch settings are carried over only inside this branch, when a color set exists; a
        // copy made without one receives a default color set later in setListener.
        if (attributeSet != null) {
            ColorAttributeSet colorSet = new ColorAttributeSet();
            attributeSet.copyTo(colorSet);
            n.setLaunchIntent(launchType, launchData);
            n.setAttributeSet(colorSet);
        }
        return n;
    }

    @Override
    public void onFloatChanged(AttributeType type, Float value) {
        // Each axis scale sent to the volume is the product of the uniform SCALE and that axis's
        // own scale, whichever of the two changed: with SCALE 2 and SCALE_X 1.5 the volume gets an
        // x scale of 3. Types with no case here are ignored.
        switch (type) {
            case X:
                volume.setOffsetX(value);
                break;
            case Y:
                volume.setOffsetY(value);
                break;
            case Z:
                volume.setOffsetZ(value);
                break;
            case SCALE:
                volume.setScaleX(value * getFloat(AttributeType.SCALE_X).getOutput());
                volume.setScaleY(value * getFloat(AttributeType.SCALE_Y).getOutput());
                volume.setScaleZ(value * getFloat(AttributeType.SCALE_Z).getOutput());
                break;
            case SCALE_X:
                volume.setScaleX(value * getFloat(AttributeType.SCALE).getOutput());
                break;
            case SCALE_Y:
                volume.setScaleY(value * getFloat(AttributeType.SCALE).getOutput());
                break;
            case SCALE_Z:
                volume.setScaleZ(value * getFloat(AttributeType.SCALE).getOutput());
                break;
            case ROTATION:
                volume.setRotation(value);
                break;
            case TEXTURE_X:
                volume.setUvOffsetX(value);
                break;
            case TEXTURE_Y:
                volume.setUvOffsetY(value);
                break;
            case TEXTURE_SCALE_X:
                volume.setUvScaleX(value);
                break;
            case TEXTURE_SCALE_Y:
                volume.setUvScaleY(value);
                break;
        }
    }

    public void setAttributeSet(ColorAttributeSet colorSet) {
        // Color changes reach this node through onChanged.
        colorSet.addListener(this);
        attributeSet = colorSet;
    }

    public void setLaunchIntent(LaunchIntentType type, String data) {
        this.launchType = type;
        this.launchData = data;
    }

    /**
     * Replays every current float and string attribute so the volume matches the attributes before
     * the batch reads it. The listener is assigned last, so change callbacks raised during the
     * replay find no listener and trigger no invalidation.
     */
    public void setListener(InvalidationListener listener) {
        for (Map.Entry<AttributeType, FloatAttribute> kvp : floats.entrySet()) {
            onFloatChanged(kvp.getKey(), kvp.getValue().getOutput());
        }
        for (Map.Entry<AttributeType, StringAttribute> kvp : strings.entrySet()) {
            onStringChanged(kvp.getKey(), kvp.getValue().getOutput());
        }

        if (attributeSet == null) {
            setAttributeSet(new ColorAttributeSet());
        }

        this.listener = listener;
    }

    @Override
    public void onChanged(AttributeType type) {
        if (listener != null) {
            listener.onInvalidateAttributes(type);
        }
    }

    /**
     * Launches the associated activity attached to this node.
     * @param forcePrireVo Whether launch types other than PRIREVO may start an activity.
     */
    public void launch(boolean forcePrireVo) {
        // PRIREVO always restarts this app's own launch activity. Other types start something
        // only when the flag is true.
        if (launchType == LaunchIntentType.PRIREVO) {
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            context.startActivity(i);
        } else if (forcePrireVo) {
            // A BROWSER type with null data does not stop here; it falls through to the resolver
            // branch below like any other non-null type.
            if (launchType == LaunchIntentType.BROWSER && launchData != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(launchData));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else if (launchType != null) {
                // The helper resolves the type to an activity; if it returns null nothing starts,
                // otherwise the intent targets that activity by package and class name.
                ResolveInfo launchActivity = PrireVoHelper.resolveLaunchApp(context, launchType);

                if (launchActivity != null) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClassName(launchActivity.activityInfo.packageName, launchActivity.activityInfo.name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Indices come back shifted by offset so they address this node's vertices inside a batch's
     * shared vertex buffer, where offset is the sum of the vertex counts of the nodes before it.
     */
    public short[] getIndices(short offset) {
        return volume.offsetIndices(offset);
    }

    public void setBaseScale(Vector3f scale) {
        volume.setBaseScale(scale);
    }

    /**
     * Returns this node on a hit, so a batch walking its nodes from the topmost one down can stop
     * at the first non-null result.
     */
    public GeometryNode pick(Vector2f v) {
        return volume.containsPoint(v) ? this : null;
    }
}
