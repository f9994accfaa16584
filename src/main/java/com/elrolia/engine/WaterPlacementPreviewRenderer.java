/*
 * Owns at most one uploaded preview mesh of water source cells. Each set call generates mesh data
 * for one or many cells and swaps it in, closing the previous mesh, while empty data leaves no
 * mesh at all. Every method except hasGeometry and close throws once closed, and close may be
 * called repeatedly.
 */
package com.elrolia.engine;

import com.elrolia.world.ElroLia;
import com.elrolia.world.WaterMesh;

import java.util.Collection;
import java.util.Objects;

public final class WaterPlacementPreviewRenderer implements AutoCloseable {
    private WaterMesh mesh;
    private boolean closed;

    public void setSourceCell(ElroLia world, int x, int y, int z) {
        ensureOpen();
        replaceMesh(WaterMesh.generateSourcePreviewData(world, x, y, z));
    }

    public void setSourceCells(ElroLia world, Collection<ElroLia.BlockPosition> sourceCells) {
        ensureOpen();
        Objects.requireNonNull(sourceCells, "sourceCells");
        replaceMesh(WaterMesh.generateSourcePreviewData(world, sourceCells));
    }

    public boolean hasGeometry() {
        return mesh != null && mesh.hasGeometry();
    }

    public void render() {
        ensureOpen();
        if (mesh != null) {
            mesh.render();
        }
    }

    public void clear() {
        ensureOpen();
        closeMesh();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closeMesh();
        closed = true;
    }

    private void replaceMesh(WaterMesh.MeshData data) {
        // The replacement is uploaded before the old mesh is touched, so a failed upload leaves
        // the current mesh in place.
        WaterMesh replacement = data.floatCount() == 0 ? null : WaterMesh.upload(data);
        WaterMesh previous = mesh;
        mesh = replacement;
        // The old mesh is closed only after the field points at its successor.
        if (previous != null) {
            previous.close();
        }
    }

    private void closeMesh() {
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Water placement preview renderer is closed");
        }
    }
}
