// A key-value chaincode: init takes key and value pairs, put writes a key, get reads one.
package main

import (
	"fmt"

	"github.com/hyperledger/fabric/core/chaincode/shim"
	pb "github.com/hyperledger/fabric/protos/peer"
)

type KV struct{}

func (t *KV) Init(stub shim.ChaincodeStubInterface) pb.Response {
	_, args := stub.GetFunctionAndParameters()
	if len(args)%2 != 0 {
		return shim.Error("init expects key and value pairs")
	}
	for i := 0; i < len(args); i += 2 {
		if err := stub.PutState(args[i], []byte(args[i+1])); err != nil {
			return shim.Error(err.Error())
		}
	}
	return shim.Success(nil)
}

func (t *KV) Invoke(stub shim.ChaincodeStubInterface) pb.Response {
	function, args := stub.GetFunctionAndParameters()
	switch {
	case function == "put" && len(args) == 2:
		if err := stub.PutState(args[0], []byte(args[1])); err != nil {
			return shim.Error(err.Error())
		}
		return shim.Success(nil)
	case function == "get" && len(args) == 1:
		value, err := stub.GetState(args[0])
		if err != nil {
			return shim.Error(err.Error())
		}
		if value == nil {
			return shim.Error(fmt.Sprintf("key %s not found", args[0]))
		}
		return shim.Success(value)
	}
	return shim.Error("unknown function " + function)
}

func main() {
	if err := shim.Start(new(KV)); err != nil {
		fmt.Printf("Error starting the chaincode: %s", err)
	}
}
