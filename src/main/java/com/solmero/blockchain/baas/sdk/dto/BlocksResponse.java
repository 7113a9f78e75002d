/*
 * Response carrying a collection of blocks in a nested Data holder, storing the given collection
 * itself. The no-argument constructor leaves data null. Because Data is an inner class, creating
 * one from outside needs an existing BlocksResponse to enclose it.
 */
package com.solmero.blockchain.baas.sdk.dto;

import java.util.Collection;

public class BlocksResponse extends Response {
    public class Data {
        private Collection<Block> blocks;

        public Data(Collection<Block> blocks) {
            this.blocks = blocks;
        }

        public Collection<Block> getBlocks() {
            return blocks;
        }

        public void setBlocks(Collection<Block> blocks) {
            this.blocks = blocks;
        }
    }
    private Data data;

    public BlocksResponse() {
    }

    public BlocksResponse(String channelName, Collection<Block> blocks, Status status, String message) {
        super(channelName, status, message);
        this.data = new Data(blocks);
    }


    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
