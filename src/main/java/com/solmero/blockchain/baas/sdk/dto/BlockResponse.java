/*
 * Response carrying a single block inside a nested Data holder. The full constructor wraps the
 * block, while the no-argument constructor leaves data null until setData is called. Data is an
 * inner class, so building one outside requires an enclosing BlockResponse instance.
 */
package com.solmero.blockchain.baas.sdk.dto;

public class BlockResponse extends Response {
    public class Data {
        private Block block;

        public Data(Block block) {
            this.block = block;
        }

        public Block getBlock() {
            return block;
        }

        public void setBlock(Block block) {
            this.block = block;
        }
    }
    private Data data;

    public BlockResponse() {
    }

    public BlockResponse(String channelName, Block block, Status status, String message) {
        super(channelName, status, message);
        this.data = new BlockResponse.Data(block);
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
